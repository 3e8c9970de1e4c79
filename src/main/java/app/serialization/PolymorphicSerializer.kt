/*
 * Serializes an open polymorphic hierarchy rooted at baseClass, while the abstract base picks the
 * concrete subtype serializer at runtime. The descriptor has two elements, a "type" string and a
 * contextual "value" named after the base class's simple name, and withContext ties it to
 * baseClass.
 */
@file:OptIn(InternalSerializationApi::class)

package app.serialization

import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.withContext
import kotlinx.serialization.internal.AbstractPolymorphicSerializer

class PolymorphicSerializer<T : Any>(override val baseClass: KClass<T>) : AbstractPolymorphicSerializer<T>() {
    private var _annotations: List<Annotation> = emptyList()

    /**
     * Built on first access. PUBLICATION lets racing threads compute it concurrently but keeps
     * only one result. Nothing in this class assigns _annotations, so it stays empty.
     */
    override val descriptor: SerialDescriptor by lazy(LazyThreadSafetyMode.PUBLICATION) {
        buildSerialDescriptor("kotlinx.serialization.Polymorphic", PolymorphicKind.OPEN) {
            element("type", String.serializer().descriptor)
            element("value", buildSerialDescriptor("kotlinx.serialization.Polymorphic<${baseClass.simpleName}>",
                SerialKind.CONTEXTUAL))
            annotations = _annotations
        }.withContext(baseClass)
    }

    override fun toString() = "kotlinx.serialization.PolymorphicSerializer(baseClass: $baseClass)"
}
