package X5

object m_2 {

    /** The number that [digits] spell, such as "-12"; null where they spell none ("", "-"). */
    fun f(digits: String): Long? = digits.toLongOrNull()
}
