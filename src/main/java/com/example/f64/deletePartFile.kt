/*
 * Deletes the file and wraps delete's boolean result or any thrown exception in a Result.
 */
package com.example.f64

import java.io.File

fun deletePartFile(file: File): Result<Boolean> = runCatching { file.delete() }
