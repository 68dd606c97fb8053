package ui.main

import androidx.lifecycle.ViewModel
import com.blackstar.apps.randomnumbergenerator.data.NumberData

class NumberGeneratorViewModel : ViewModel() {

    /** Makes [items], the list that the grid shows, the drawn [numberItems]. */
    fun updateItems(items: MutableList<NumberData>, numberItems: List<NumberData>) {
        items.clear()
        items.addAll(numberItems)
    }
}
