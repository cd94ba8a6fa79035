/*
 * Suspends until the deferred completes, then returns its bytes or rethrows its failure.
 */
package com.example.f64

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitResponse(deferred: CompletableDeferred<ByteArray>): ByteArray = deferred.await()
