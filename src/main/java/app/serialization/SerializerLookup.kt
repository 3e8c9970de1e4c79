@file:OptIn(InternalSerializationApi::class)

package app.serialization

import I8.M_2
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.builtinSerializerOrNull
import kotlinx.serialization.internal.serializerNotRegistered
import kotlinx.serialization.serializerOrNull
import kotlin.reflect.KClass

// Fails when no serializer is registered for the class
internal fun <T : Any> KClass<T>.serializerOrFail(): KSerializer<T> = this.serializerOrNull() ?: serializerNotRegistered()

// Falls back to a default serializer when no built-in one exists
internal fun <T : Any> KClass<T>.serializerOrDefault(): KSerializer<T> = this.builtinSerializerOrNull() ?: M_2.a(this)
