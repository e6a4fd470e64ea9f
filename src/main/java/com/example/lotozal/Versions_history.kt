package com.example.lotozal
