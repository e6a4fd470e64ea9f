package com.example.lotozal

// Error codes for which the URL is treated as unavailable.
val ERRORS_UNAVAILABLE_URL = arrayOf(-11, -2, -6, -12, -5, -3, -10, -16, 4, 1, 2 ,3 , 0)
