/*
 * Provides a skeleton encoder that funnels every primitive and enum write into one abstract
 * encodeValue, so a subclass only decides how to store a value and which elements to write.
 * Structures and collections do not open a new encoder: beginStructure returns this same object,
 * so nested and top-level writes share its state. endStructure does nothing. Each per-element
 * write first asks shouldEncodeElement and drops the value when the answer is false.
 */
package encoder

import descriptors.SerialDescriptor
import app.serialization.SerializationStrategy

public abstract class BaseEncoder : Encoder, CompositeEncoder {

    public override fun encodeBoolean(value: Boolean): Unit = encodeValue(value)

    public override fun encodeByte(value: Byte): Unit = encodeValue(value)

    public override fun encodeShort(value: Short): Unit = encodeValue(value)

    public override fun encodeInt(value: Int): Unit = encodeValue(value)

    public override fun encodeLong(value: Long): Unit = encodeValue(value)

    public override fun encodeFloat(value: Float): Unit = encodeValue(value)

    public override fun encodeDouble(value: Double): Unit = encodeValue(value)

    public override fun encodeChar(value: Char): Unit = encodeValue(value)

    public override fun encodeString(value: String): Unit = encodeValue(value)

    /**
     * The enum is written as the index passed in, and the descriptor is ignored. For example,
     * index 2 reaches encodeValue as the Int 2.
     */
    public override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int): Unit = encodeValue(index)

    public override fun beginCollection(
        descriptor: SerialDescriptor,
        collectionSize: Int
    ): CompositeEncoder = beginStructure(descriptor)

    public override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder = this

    public override fun <T : Any> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) {
        serializer.serialize(this, value)
    }

    /**
     * The element writers are final, so subclasses change their output only through the primitive
     * encode methods or shouldEncodeElement. For example, encodeIntElement(d, 3, 42) passes 42
     * through encodeInt to encodeValue only if shouldEncodeElement(d, 3) is true.
     */
    public final override fun encodeBooleanElement(descriptor: SerialDescriptor, index: Int, value: Boolean) {
        if (shouldEncodeElement(descriptor, index)) encodeBoolean(value)
    }

    public final override fun encodeByteElement(descriptor: SerialDescriptor, index: Int, value: Byte) {
        if (shouldEncodeElement(descriptor, index)) encodeByte(value)
    }

    public final override fun encodeShortElement(descriptor: SerialDescriptor, index: Int, value: Short) {
        if (shouldEncodeElement(descriptor, index)) encodeShort(value)
    }

    public final override fun encodeIntElement(descriptor: SerialDescriptor, index: Int, value: Int) {
        if (shouldEncodeElement(descriptor, index)) encodeInt(value)
    }

    public final override fun encodeLongElement(descriptor: SerialDescriptor, index: Int, value: Long) {
        if (shouldEncodeElement(descriptor, index)) encodeLong(value)
    }

    public final override fun encodeFloatElement(descriptor: SerialDescriptor, index: Int, value: Float) {
        if (shouldEncodeElement(descriptor, index)) encodeFloat(value)
    }

    public final override fun encodeDoubleElement(descriptor: SerialDescriptor, index: Int, value: Double) {
        if (shouldEncodeElement(descriptor, index)) encodeDouble(value)
    }

    public final override fun encodeCharElement(descriptor: SerialDescriptor, index: Int, value: Char) {
        if (shouldEncodeElement(descriptor, index)) encodeChar(value)
    }

    final override fun encodeStringElement(descriptor: SerialDescriptor, index: Int, value: String) {
        if (shouldEncodeElement(descriptor, index)) encodeString(value)
    }

    /**
     * Unlike the primitive element writers, this one can be overridden. When the element is
     * accepted, it hands the value to its serializer, which writes back into this encoder.
     */
    override fun <T : Any> encodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: SerializationStrategy<T>,
        value: T
    ) {
        if (shouldEncodeElement(descriptor, index)) encodeSerializableValue(serializer, value)
    }

    override fun endStructure(descriptor: SerialDescriptor) {}

    /**
     * This method called if no type encoding is have been reached
     */
    public abstract fun encodeValue(value: Any)

    public abstract fun shouldEncodeElement(descriptor: SerialDescriptor, index: Int): Boolean
}
