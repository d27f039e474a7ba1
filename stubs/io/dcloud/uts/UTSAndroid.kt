// Stand-in for the uni-app runtime's UTS library (io.dcloud.uts): only what the UTS module calls.
package io.dcloud.uts

import android.content.Context
import com.alibaba.fastjson.JSON
import java.math.BigDecimal

object UTSAndroid {
	/** The application Context; the runtime sets it when the app starts. */
	var appContext: Context? = null
}

/** A JS object: keys in the order they were set, printed as JSON. */
open class UTSJSONObject {
	val map = LinkedHashMap<String, Any?>()

	fun set(key: String, value: Any?) {
		map[key] = value
	}

	fun get(key: String): Any? = map[key]

	override fun toString(): String = JSON.toJSONString(map)
}

/** A JS function handed to UTS; fnJS caches the Kotlin function made for it. */
abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?)
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

/** What JS's number.toString(radix) gives: 1.0 gives "1", 255.5 in radix 16 gives "ff.8". */
fun toString_number_nullable(value: Any?, radix: Number?): String {
	// Here very large or very small values print as plain digits, while JS's toString gives
	// exponent form such as 1e+21 or 1e-7.
	if (value !is Number || value.toDouble().isNaN() || value.toDouble().isInfinite()) return value.toString()
	val number = value.toDouble()
	val base = radix?.toInt() ?: 10
	val whole = BigDecimal(number).toBigInteger()
	var fraction = Math.abs(number - whole.toDouble())
	if (fraction > 0 && base == 10) return BigDecimal(number.toString()).toPlainString()
	val text = StringBuilder((if (number < 0 && whole.signum() == 0) "-" else "") + whole.toString(base) + (if (fraction > 0) "." else ""))
	while (fraction > 0 && text.length < 60) {
		fraction *= base
		text.append(Character.forDigit(fraction.toInt(), base))
		fraction -= fraction.toInt()
	}
	return text.toString()
}
