/*
 * Supplies a single ReflectionFactory for rendering lambdas as strings. It prefers the
 * implementation class named in init when that class can be loaded, and otherwise uses a plain
 * ReflectionFactory.
 */
package kotlin.support

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass

object ReflectionHelper {
    private val factory: ReflectionFactory

    private val cache = arrayOfNulls<KClass<*>>(0)

    init {
        // A missing class, a failed instantiation, or an instance of the wrong type (as? yields
        // null) each leave factory null, which triggers the fallback.
        var factory: ReflectionFactory? = null
        try {
            val implClassName = "kotlin.reflect.jvm.internal.ReflectionFactoryImpl"
            factory = Class.forName(implClassName).newInstance() as? ReflectionFactory
        } catch (e: ClassCastException) {
        } catch (e: ClassNotFoundException) {
        } catch (e: InstantiationException) {
        } catch (e: IllegalAccessException) {
        }

        if (factory == null) {
            factory = ReflectionFactory()
        }
        this.factory = factory!!
    }

    fun renderLambdaToString(lambda: Lambda<*>): String {
        return factory.renderLambdaToString(lambda)
    }
}
