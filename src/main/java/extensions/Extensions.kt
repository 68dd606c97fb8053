package extensions

/** The text without grouping or other marks: "-1,000" gives "-1000". */
fun CharSequence.toDigitString(): String = filter { it.isDigit() || it == '-' }.toString()
