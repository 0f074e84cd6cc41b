package com.qualevel.neural.ui.theme
