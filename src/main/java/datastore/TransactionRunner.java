/*
 * Declares running a two-argument Kotlin function as a transaction, suspending through a
 * Continuation.
 */
package datastore;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

public interface TransactionRunner {
     Object runTransaction(Function2 blockOfCode,Continuation continuation);
}
