package com.belrovio.network.pojo

/** An in-house app: its package id, name, rating, icon URL, and showontop 1 to come first. */
data class AllAppsPojo(val id: String, val name: String, val rating: Double, val icon: String, val showontop: Int)
