/*
 * Declares an activity class whose behavior all comes from BaseActivity; it adds no members.
 */
package com.pelvinor.kingthreesixfivetvboxapp.activity

class APPInPurchaseActivity : BaseActivity() {
}
