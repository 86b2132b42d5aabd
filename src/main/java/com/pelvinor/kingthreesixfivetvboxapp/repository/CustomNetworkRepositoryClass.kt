package com.pelvinor.kingthreesixfivetvboxapp.repository

class CustomNetworkRepositoryClass {
}
