/*
 * Deletes the file and catches any exception into a Result alongside delete's boolean.
 */
package com.example.f64

import java.io.File

fun deleteTempFile(file: File): Result<Boolean> = runCatching { file.delete() }
