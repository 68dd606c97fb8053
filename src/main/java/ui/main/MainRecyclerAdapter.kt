/*
 * Shows a list of NumberData as grid cells, each labelled with its number on the colour its
 * resource id resolves to. The caller changes the public items list and must notify the adapter
 * itself.
 */
package ui.main

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.blackstar.apps.randomnumbergenerator.R
import com.blackstar.apps.randomnumbergenerator.data.NumberData
import com.bumptech.glide.RequestManager

/**
 * The grid of drawn numbers: one cell a number, shown on its colour.
 */
class MainRecyclerAdapter(private val viewModel: NumberGeneratorViewModel, private val requestManager: RequestManager) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items: MutableList<NumberData> = ArrayList()

    override fun getItemCount(): Int = items.size

    /**
     * One view type for all rows; number_item's root must be a TextView, as binding casts itemView
     * to it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.number_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cell = holder.itemView as TextView
        val color = ContextCompat.getColor(cell.context, items[position].getColor())
        cell.text = items[position].getNumber().toString()
        cell.setBackgroundColor(color)
        // Luminance above 0.5 gets black text: white (1.0) shows black numbers, pure blue (about
        // 0.07) white ones.
        cell.setTextColor(if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE)
    }
}
