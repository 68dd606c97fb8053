package com.blackstar.apps.randomnumbergenerator.data

/**
 * A drawn number and the colour resource it is shown on.
 */
class NumberData {
    private var number = 0
    private var color = 0

    fun getNumber(): Int = number

    fun setNumber(number: Int) {
        this.number = number
    }

    fun getColor(): Int = color

    fun setColor(color: Int) {
        this.color = color
    }
}
