package encoder

import descriptors.SerialDescriptor
import modules.SerializersModule
import app.serialization.SerializationStrategy

/**
 * Encodes various values.
 */
public interface Encoder {
    /**
     * [SerializersModule] instance that can be used in this encoder.
     */
    public val serializersModule: SerializersModule

    public fun encodeBoolean(value: Boolean)

    public fun encodeByte(value: Byte)

    public fun encodeShort(value: Short)

    public fun encodeInt(value: Int)

    public fun encodeLong(value: Long)

    public fun encodeFloat(value: Float)

    public fun encodeDouble(value: Double)

    public fun encodeChar(value: Char)

    public fun encodeString(value: String)

    /**
     * index is the constant's position within enumDescriptor, not its name or ordinal value.
     */
    public fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int)

    /**
     * Begins encoding of a collection; by default the same as [beginStructure].
     *
     * @param descriptor descriptor of the collection type
     * @param collectionSize size of the collection to be encoded.
     */
    public fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder =
        beginStructure(descriptor)

    /**
     * Begins structure encoding – this call can be used by the implementation to preprocess
     * content of the following object.
     */
    public fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder

    /**
     * Encodes a [value] using the given [serializer].
     */
    public fun <T : Any> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) {
        // By default the serializer drives encoding by calling back into this encoder's primitive
        // and structure methods.
        serializer.serialize(this, value)
    }
}
