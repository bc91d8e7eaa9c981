/*
 * Three coat recommendation cases that CoatAdvice carries as its type field.
 */
package com.lorvirex.realfeel.data

enum class CoatAdviceType {
    COAT_NOW,
    COAT_TONIGHT,
    NO_COAT
}
