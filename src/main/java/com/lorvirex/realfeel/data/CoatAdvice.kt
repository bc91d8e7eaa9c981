/*
 * Bundles a coat recommendation type with headline text; detail defaults to empty.
 */
package com.lorvirex.realfeel.data

data class CoatAdvice(
    val type: CoatAdviceType,
    val headline: String,
    val detail: String = ""
)
