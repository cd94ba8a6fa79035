/*
 * Deletes the file and returns a Result holding delete's boolean or the thrown exception.
 */
package com.example.f64

import java.io.File

fun deleteSourceFile(file: File): Result<Boolean> = runCatching { file.delete() }
