package com.telroren.app

import androidx.activity.ComponentActivity

class SuitePlacesActivity : ComponentActivity()
