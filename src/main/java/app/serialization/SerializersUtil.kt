/*
 * Finds the concrete serializer for a value of a polymorphic base and turns a failed lookup into
 * an exception instead of a null.
 */
@file:OptIn(InternalSerializationApi::class)

package app.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.AbstractPolymorphicSerializer
import kotlinx.serialization.internal.throwSubtypeNotRegistered

fun <T : Any> AbstractPolymorphicSerializer<T>.findPolymorphicSerializer(
    encoder: Encoder,
    value: T
): SerializationStrategy<T> {
    val serializer = findPolymorphicSerializerOrNull(encoder, value)
    if (serializer == null)
        // throwSubtypeNotRegistered returns Nothing, so this branch always throws and the function
        // never returns null.
        value::class.throwSubtypeNotRegistered(baseClass)
    else
        return serializer
}
