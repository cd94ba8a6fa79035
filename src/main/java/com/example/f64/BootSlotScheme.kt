package com.example.f64

// Where a device keeps its active boot slot.
enum class BootSlotScheme { NONE, QTI_GPT, MISC }
