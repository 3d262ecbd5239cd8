/*
 * Wraps gen_formatSpecs_fn as a one-argument function object returning its String.
 */
package uni.UNIEC68BC3

// 生成代码：格式化规格信息
internal class FormatSpecsFn : Function1<Any, String> {
    override fun invoke(item: Any): String {
        return gen_formatSpecs_fn(item)
    }
}
