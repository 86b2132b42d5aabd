package com.pelvinor.kingthreesixfivetvboxapp.interfaces

/** The common parent of the callback interfaces. */
interface BaseInterface
