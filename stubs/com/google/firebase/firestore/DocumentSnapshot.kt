// Stand-in for Cloud Firestore's snapshots (QuerySnapshot, DocumentSnapshot, SnapshotMetadata) and for
// its mapping of values and objects to document fields and back (CustomClassMapper), by plain reflection.
package com.google.firebase.firestore

import java.lang.reflect.Modifier

/** This store applies writes at once, so no snapshot ever has pending writes. */
class SnapshotMetadata internal constructor(val isFromCache: Boolean) {
    fun hasPendingWrites(): Boolean = false
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val metadata: SnapshotMetadata)

/** [fields] is null when the document does not exist. */
class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    fun getString(field: String): String? = fields?.get(field) as String?

    fun getDouble(field: String): Double? = (fields?.get(field) as Number?)?.toDouble()

    /** Builds [valueType] through its no-arg constructor and sets its fields of the same names. */
    fun <T> toObject(valueType: Class<T>): T? {
        val data = fields ?: return null
        val target = valueType.getDeclaredConstructor().newInstance()
        for ((name, value) in data) {
            val field = valueType.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) } ?: continue
            field.isAccessible = true
            field.set(target, fitNumber(value, field.type))
        }
        return target
    }
}

private fun fitNumber(value: Any?, type: Class<*>): Any? = if (value !is Number) value else when (type) {
    Float::class.java, Float::class.javaObjectType -> value.toFloat()
    Double::class.java, Double::class.javaObjectType -> value.toDouble()
    Long::class.java, Long::class.javaObjectType -> value.toLong()
    Int::class.java, Int::class.javaObjectType -> value.toInt()
    else -> value
}

/** Whole numbers are kept as Long and others as Double, as Firestore stores them; objects become maps. */
internal fun encodeValue(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Float, is Double -> (value as Number).toDouble()
    is Number -> value.toLong()
    is Enum<*> -> value.name
    is Map<*, *> -> value.entries.associate { it.key.toString() to encodeValue(it.value) }
    is Collection<*> -> value.map(::encodeValue)
    else -> value.javaClass.methods
        .filter { it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) && it.declaringClass != Any::class.java }
        .mapNotNull { getter -> propertyName(getter.name, getter.returnType)?.let { it to encodeValue(getter.invoke(value)) } }
        .toMap()
}

/** getFoo() and, for booleans, isFoo() give the field "foo". */
private fun propertyName(method: String, type: Class<*>): String? = when {
    method.length > 3 && method.startsWith("get") -> method.substring(3)
    method.length > 2 && method.startsWith("is") && (type == Boolean::class.java || type == Boolean::class.javaObjectType) -> method.substring(2)
    else -> null
}?.replaceFirstChar { it.lowercaseChar() }

@Suppress("UNCHECKED_CAST")
internal fun encodeFields(data: Any): Map<String, Any?> =
    requireNotNull(encodeValue(data) as? Map<String, Any?>) { "Invalid data: ${data.javaClass.name} is not a document" }

/** SetOptions.merge(): given fields replace old ones, nested maps merge, other old fields stay. */
@Suppress("UNCHECKED_CAST")
internal fun mergeFields(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> = old + new.mapValues { (key, value) ->
    val before = old[key]
    if (value is Map<*, *> && before is Map<*, *>) mergeFields(before as Map<String, Any?>, value as Map<String, Any?>) else value
}

/** Numbers compare by value, as in Firestore queries (1 equals 1.0). */
internal fun sameValue(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
