/*
 * Declares a store that runs a Function2 block transactionally and exposes an e_2 through
 * getScope.
 */
package datastore;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

import w8.e_2;

public interface ScopedDataStore {
     Object runInTransaction(Function2 blockOfCode, Continuation continuation);
     e_2 getScope();
}
