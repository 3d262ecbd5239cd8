/*
 * Builds a database request through chained calls that each change this builder and return it,
 * then runs it with execute(). Condition methods add entries to _conditions, tagged "and" or "or".
 * _buildFilter turns them into a filter string such as "a=eq.1&or=(b.eq.2,c.eq.3)", or falls back
 * to the object filter from where(). execute() then sends the request to the AkSupa method for the
 * chosen action. For select it also works out total, page, limit and hasmore from the response.
 * executeAs() awaits execute() and tries to parse the returned rows into a reified type.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.IUTSObject
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.Object
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.wrapUTSPromise

/**
 * Fluent builder: conditions and options are only collected here, and the filter query string is
 * assembled in _buildFilter when execute() runs.
 */
open class AkSupaQueryBuilder : IUTSSourceMap {

	private var _supa: AkSupa

	private var _table: String

	/**
	 * Object filter from where(); it is used only when no chained conditions and no raw or-string
	 * exist, and is otherwise ignored.
	 */
	private var _filter: UTSJSONObject? = null

	private var _options: AkSupaSelectOptions = AkSupaSelectOptions()

	/**
	 * Row data for insert or update; insert accepts an array or an object, update only an object.
	 */
	private var _values: Any? = null

	private var _single: Boolean = false

	/**
	 * Conditions in call order; a later condition joined with or() can change the previous entry's
	 * logic to "or".
	 */
	private var _conditions: UTSArray<AkSupaCondition> = utsArrayOf<AkSupaCondition>()

	/**
	 * Logic for the next _addCond call only; _addCond sets it back to "and" after each use.
	 */
	private var _nextLogic: String = "and"

	/**
	 * Chosen action; while it stays null, execute() takes the fallback branch and runs a plain
	 * select without total or hasmore handling.
	 */
	private var _action: String? = null

	/**
	 * Raw OR expression from or(string); a later string replaces an earlier one.
	 */
	private var _orString: String? = null

	private var _rpcFunction: String? = null

	private var _rpcParams: UTSJSONObject? = null

	/**
	 * 1-based page number shared by page(), limit() and the hasmore calculation in execute().
	 */
	private var _page: Number = 1

	/**
	 * Returns a fixed position inside components/supadb/aksupa.uts and reads no builder state.
	 */
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
		return UTSSourceMapPosition("AkSupaQueryBuilder", "components/supadb/aksupa.uts", 44, 14)
	}

	constructor(supa: AkSupa, table: String) {
		this._supa = supa
		this._table = table
	}

	// 条件构建方法
	open fun eq(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "eq", value)
	}

	open fun neq(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "neq", value)
	}

	open fun gt(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "gt", value)
	}

	open fun gte(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "gte", value)
	}

	open fun lt(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "lt", value)
	}

	open fun lte(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "lte", value)
	}

	open fun like(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "like", value)
	}

	open fun ilike(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "ilike", value)
	}

	open fun `in`(field: String, value: UTSArray<Any>): AkSupaQueryBuilder {
		return this._addCond(field, "in", value)
	}

	open fun `is`(field: String, value: Any?): AkSupaQueryBuilder {
		return this._addCond(field, "is", value)
	}

	open fun contains(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "cs", value)
	}

	open fun containedBy(field: String, value: Any): AkSupaQueryBuilder {
		return this._addCond(field, "cd", value)
	}

	/**
	 * With a value, or with "is", the operator becomes "not." plus opOrValue, so
	 * not("id","in",[1,2]) gives id=not.in.(1,2) and not("x","is") gives x=not.is.null. Otherwise
	 * the second argument is the value: not("s","a") gives s=not.a.
	 */
	open fun not(field: String, opOrValue: Any, value: Any? = null): AkSupaQueryBuilder {
		if (value != null || opOrValue == "is") {
			// 使用 NOT 操作符语法: field=not.in.value, not(field, "is", null) gives field=not.is.null @@uts-ignore
			return this._addCond(field, "not." + opOrValue.toString(10), value)
		} else {
			// 默认 NOT 等于: field=not.value
			return this._addCond(field, "not", opOrValue)
		}
	}

	// and()方法用于设置下一个条件的逻辑，默认为and
	open fun and(): AkSupaQueryBuilder {
		this._nextLogic = "and"
		return this
	}

	/**
	 * A string is kept as a raw OR expression; any other argument, including null, makes the next
	 * condition join the previous one in the OR group.
	 */
	open fun or(str: String?): AkSupaQueryBuilder {
		if (UTSAndroid.`typeof`(str) == "string") {
			this._orString = str
		} else {
			// Like .and(), .or() sets the logic for the next condition, which joins the one before it. @@uts-ignore
			this._nextLogic = "or"
		}
		return this
	}

	/**
	 * Field names are URI-encoded here once, so _buildFilter uses them as they are.
	 */
	private fun _addCond(afield: String, op: String, value: Any?): AkSupaQueryBuilder {
		// 字段名称进行安全编码,防止特殊字符干扰解析
		val field = UTSAndroid.consoleDebugError(encodeURIComponent(afield), " at components/supadb/aksupa.uts:109")!! as String
		// Null becomes the string "null", which the is-null branches in _buildFilter match.
		val safeValue: Any = if (value == null) { "null" } else { value }
		// A condition after .or() joins the one before it in the OR group.
		if (this._nextLogic == "or" && this._conditions.length > 0) this._conditions[this._conditions.length - 1].logic = "or"
		this._conditions.push(AkSupaCondition(field = field, op = op, value = safeValue, logic = this._nextLogic))
		// Reset logic to 'and' after use
		this._nextLogic = "and"
		return this
	}

	open fun where(filter: UTSJSONObject): AkSupaQueryBuilder {
		this._filter = filter
		return this
	}

	// 分页: 第几页（1-based）
	open fun page(page: Number): AkSupaQueryBuilder {
		// If limit() was already called the range is set here; otherwise limit() reads _page
		// later, so the call order does not matter. Example: limit 10 and page 3 give range 20 to
		// 29.
		this._page = page
		// 已设置 limit 时，据此计算 range
		var limit: Number = 0
		// A limit of 0 or no limit leaves any existing range untouched.
		if (UTSAndroid.`typeof`(this._options.limit) == "number") {
			limit = this._options.limit ?: 0
		}
		if (limit > 0) {
			val from = (page - 1) * limit
			val to = from + limit - 1
			this.range(from, to)
		}
		return this
	}

	/**
	 * Uses the current _page. Example: page 2 and limit 20 give from 20 and to 39. This replaces
	 * any earlier range() call.
	 */
	open fun limit(limit: Number): AkSupaQueryBuilder {
		this._options.limit = limit
		// Also set range for pagination support  @@uts-ignore
		// offset = (currentPage - 1) * limit, range=[offset, offset+limit-1]  @@uts-ignore
		val from = (this._page - 1) * limit
		val to = from + limit - 1
		this.range(from, to)
		return this
	}

	/**
	 * Each call appends to a comma-separated list, so order("a",null) then
	 * order("b",{ascending:false}) gives "a.asc,b.desc". Only an explicit ascending == false sorts
	 * descending.
	 */
	open fun order(order: String, options: OrderOptions?): AkSupaQueryBuilder {
		if (options != null && options.ascending == false) {
			this._options.order = (if (this._options.order == null) "" else this._options.order + ",") + "${order}.desc"
		} else {
			this._options.order = (if (this._options.order == null) "" else this._options.order + ",") + "${order}.asc"
		}
		return this
	}

	open fun columns(columns: String): AkSupaQueryBuilder {
		this._options.columns = columns
		return this
	}

	/**
	 * Also turns on head, so the select in execute() returns null data with only the total filled
	 * in.
	 */
	open fun count(option: String = "exact"): AkSupaQueryBuilder {
		this._options.count = option
		this._options.head = true
		return this
	}

	open fun countExact(): AkSupaQueryBuilder {
		return this.count("exact")
	}

	open fun countEstimated(): AkSupaQueryBuilder {
		return this.count("estimated")
	}

	open fun countPlanned(): AkSupaQueryBuilder {
		return this.count("planned")
	}

	open fun head(enable: Boolean = true): AkSupaQueryBuilder {
		this._options.head = enable
		return this
	}

	// 设置插入/更新的值
	open fun values(values: UTSJSONObject): AkSupaQueryBuilder {
		this._values = values
		return this
	}

	/**
	 * Only the select branch of execute() reads this flag.
	 */
	open fun single(): AkSupaQueryBuilder {
		this._single = true
		return this
	}

	/**
	 * A later limit() or page() with a limit overwrites these values.
	 */
	open fun range(from: Number, to: Number): AkSupaQueryBuilder {
		this._options.rangeFrom = from
		this._options.rangeTo = to
		return this
	}

	private fun _buildFilter(): String? {
		// The where() object is used only when no chained conditions and no or-string exist; with
		// none of the three the result is null.
		if (numberEquals(this._conditions.length, 0) && (this._orString == null || this._orString == "")) {
			val filter = this._filter
			if (filter != null) {
				return buildSupabaseFilterQuery(filter)
			} else {
				return null
			}
		}
		// 使用链式条件
		val ands = utsArrayOf<AkSupaCondition>()
		val ors = utsArrayOf<AkSupaCondition>()
		// Splits conditions by their logic tag; AND entries become separate parameters and all OR
		// entries share one or=(...) group.
		this._conditions.forEach(fun(c: AkSupaCondition){
			if (c.logic == "or") {
				ors.push(c)
			} else {
				ands.push(c)
			}
		}
		)
		val params: UTSArray<String> = utsArrayOf()
		// 处理 AND 条件
		ands.forEach(fun(cond: AkSupaCondition){
			val k = cond.field
			val op = cond.op
			val kVal = cond.value
			// Array values for in and not.in become a parenthesized list, such as in("id",[1,2])
			// giving id=in.(1,2). Each element is encoded on its own, so a comma inside a value is
			// escaped and does not split the list.
			if ((op == "in" || op == "not.in") && UTSArray.isArray(kVal)) {
				// 构建数组语法: field=in.(value1,value2) or field=not.in.(value1,value2) @@uts-ignore
				// 编码每个数组元素中的特殊字符,防止干扰解析
				val inList = (kVal as UTSArray<Any>).map(fun(x: Any): String {
					// Object elements are JSON-serialized before encoding; other elements use
					// toString.
					if (UTSAndroid.`typeof`(x) == "object") {
						return UTSAndroid.consoleDebugError(encodeURIComponent(JSON.stringify(x)), " at components/supadb/aksupa.uts:222") as String
					} else {
						return UTSAndroid.consoleDebugError(encodeURIComponent(x.toString(10)), " at components/supadb/aksupa.uts:222") as String
					}
				}
				).join(",")
				params.push("${k}=${op}.(${inList})")
			} else if ((op == "is" || op == "not.is") && (kVal == null || kVal == "null")) {
				// 构建 IS NULL/NOT NULL 语法: field=is.null or field=not.is.null @@uts-ignore
				params.push("${k}=${op}.null")
			} else {
				// Every remaining case, including is with a non-null value such as flag=is.true.
				// Objects are serialized to JSON, and the whole value is URI-encoded, so
				// eq("name","a b") gives name=eq.a%20b.
				val valueStr = if (UTSAndroid.`typeof`(kVal) == "object") { JSON.stringify(kVal) } else { kVal!!.toString(10) }
				params.push("${k}=${op}.${UTSAndroid.consoleDebugError(encodeURIComponent(valueStr), " at components/supadb/aksupa.uts:229")}")
			}
		}
		)
		// 处理 OR 条件: or=(id.neq.7,village_id.in.(1,3))
		if (ors.length > 0) {
			// Inside the group each condition is written as field.op.value, separated by commas,
			// rather than field=op.value.
			val orStr = ors.map(fun(c: AkSupaCondition): String {
				val k = c.field
				val op = c.op
				val kVal = c.value
				// Only the plain in operator gets list handling here.
				if (op == "in" && UTSArray.isArray(kVal)) {
					// OR 内的数组条件: field.in.(value1,value2) @@uts-ignore
					val arrayPart = (kVal as UTSArray<Any>).map(fun(x: Any): String {
						return UTSAndroid.consoleDebugError(encodeURIComponent(x.toString(10)), " at components/supadb/aksupa.uts:239") as String
					}
					).join(",")
					return "${k}.in.(${arrayPart})"
				} else if (op == "is" && kVal == null) {
					return "${k}.is.null"
				} else {
					// Null values reach this branch as the string "null" after _addCond, so
					// is-null conditions still produce field.is.null.
					return "${k}.${op}.${UTSAndroid.consoleDebugError(encodeURIComponent(kVal!!.toString(10)), " at components/supadb/aksupa.uts:244")}"
				}
			}
			).join(",")
			// All OR-tagged conditions go into a single group, for example or=(a.eq.1,b.eq.2).
			params.push("or=(${orStr})")
		}
		// 如果设置了 or(string) @@uts-ignore
		if (this._orString != null && this._orString != "") {
			// The raw string is encoded as one value and added as its own or=(...) parameter,
			// beside any chained OR group.
			params.push("or=(${UTSAndroid.consoleDebugError(encodeURIComponent(this._orString!!), " at components/supadb/aksupa.uts:249")})")
		}
		// Parameters are joined with "&". If none were produced, null is returned, which update
		// and delete reject.
		return if (params.length > 0) { params.join("&") } else { null }
	}

	// 设置 select 操作并定制查询选项
	// 普通查询
	open fun select(columns: String = "*", opt: UTSJSONObject? = null): AkSupaQueryBuilder {
		// Sets the action only if none is set, so update(...).select() still runs the update.
		if (this._action == null) this._action = "select"
		this._options.columns = columns
		if (opt != null) {
			// The options object is merged after columns is set, so a columns key in opt overrides
			// the argument.
			Object.assign<IUTSObject>(this._options, opt)
		}
		return this
	}

	open fun insert(values: Any): AkSupaQueryBuilder {
		this._action = "insert"
		// An empty array or object throws at once, before _action or _values could be used.
		if (UTSArray.isArray(values)) {
			if (numberEquals((values as UTSArray<*>).length, 0)) {
				throw toUniError("No values set for insert", "Insert操作缺少数据")
			}
		} else {
			if (numberEquals(UTSJSONObject.keys((values as UTSJSONObject)).length, 0)) {
				throw toUniError("No values set for insert", "Insert操作缺少数据")
			}
		}
		this._values = values
		return this
	}

	open fun update(values: UTSJSONObject): AkSupaQueryBuilder {
		this._action = "update"
		// An empty object throws at once, although _action has already been set to "update".
		if (numberEquals(UTSJSONObject.keys(values).length, 0)) {
			throw toUniError("No values set for update", "更新操作缺少数据")
		}
		this._values = values
		return this
	}

	open fun delete(): AkSupaQueryBuilder {
		this._action = "delete"
		return this
	}

	/**
	 * The table and any conditions are not sent for rpc; only the function name and params are
	 * passed on.
	 */
	open fun rpc(functionName: String, params: UTSJSONObject?): AkSupaQueryBuilder {
		this._action = "rpc"
		this._rpcFunction = functionName
		this._rpcParams = params
		return this
	}

	open fun execute(): UTSPromise<AkReqResponse<Any>> {
		return wrapUTSPromise<AkReqResponse<Any>>(suspend w@{
			var res: Any? = null
			// The filter is built once for every action; insert and rpc ignore it.
			val filter = this._buildFilter()
			when (this._action) {
				"insert" -> {
					val insertValues = this._values ?: throw toUniError("No values set for insert", "插入操作缺少数据")
					res = this._supa.insert(this._table, insertValues).await()
				}
				"update" -> {
					val updateValues = this._values ?: throw toUniError("No values set for update", "更新操作缺少数据")
					// Update and delete need a filter before the request is sent.
					if (filter == null) {
						throw toUniError("No filter set for update", "更新操作缺少筛选条件")
					}
					if (UTSArray.isArray(updateValues)) {
						throw toUniError("Update does not support array values", "更新操作不支持数组数据")
					}
					res = this._supa.update(this._table, filter, updateValues as UTSJSONObject).await()
				}
				"delete" -> {
					if (filter == null) {
						throw toUniError("No filter set for delete", "删除操作缺少筛选条件")
					}
					res = this._supa.delete(this._table, filter).await()
				}
				"rpc" -> {
					val fn = this._rpcFunction
					if (fn == null) {
						throw toUniError("No RPC function specified", "RPC调用缺少函数名")
					}
					res = this._supa.rpc(fn, this._rpcParams).await()
				}
				"select" -> {
					if (this._single) {
						// 如果设置了 single(), 确保只取一条记录
						this._options.single = true
						// 优化：如果没有设置 limit，设置为 1 以优化查询
						if (this._options.limit == null) {
							// Defaults the limit to 1 when single() is used; an explicit limit is
							// kept.
							this._options.limit = 1
						}
					}
					// 设置了 limit 且未指定统计方式时，默认精确统计总数
					if (this._options.limit != null && this._options.getcount == null && this._options.count == null) {
						// 必须设置count,否则total会不准确
						this._options.count = "exact"
					}
					// Options are passed after single, limit and count have been settled above.
					val selectRes = this._supa.select(this._table, filter, this._options).await()
					var total: Number = 0
					var hasmore: Boolean = false
					// 解析 headers 中的 content-range: e.g. 0-0/123 @@uts-ignore
					var contentRange: String? = null
					val headers = selectRes.headers
					if (headers != null) {
						// 优先使用 get 方法获取 @@uts-ignore
						if (UTSAndroid.`typeof`(headers.get("get")) == "function") {
							// Both branches read the content-range entry; the first runs when the
							// headers object has a function under "get".
							contentRange = headers.get("content-range") as String?
						} else if (UTSAndroid.`typeof`(headers.get("content-range")) == "string") {
							contentRange = headers.get("content-range") as String
						}
					}
					// 取总数
					if (contentRange != null) {
						val re = UTSRegExp("""\/(\d+)$""", "")
						val m = re.exec(contentRange)
						if (m != null) {
							val mVal: String? = m.get(1)
							val s = if (mVal == null) {
								"0"
							} else {
								mVal!!
							}
							total = parseInt(s)
						}
					}
					val page = this._page
					val resdata = selectRes.data
					// Uses the requested limit, or else the number of rows returned.
					var limit: Number = 0
					if (UTSAndroid.`typeof`(this._options.limit) == "number") {
						limit = this._options.limit ?: 0
					} else {
						if (UTSArray.isArray(resdata)) {
							limit = (resdata as UTSArray<Any?>).length
						}
					}
					// Without a total from the header, the response is copied through JSON to read
					// its count field. Failing that, the length of the data array is used.
					if (numberEquals(total, 0)) {
						val resStr = JSON.stringify(selectRes)
						val resParsed: Any? = UTSAndroid.consoleDebugError(JSON.parse(resStr), " at components/supadb/aksupa.uts:358")
						// content-range 未给出总数时，改用响应中的 count 字段或数据长度
						if (resParsed != null) {
							val resObj = resParsed as UTSJSONObject
							total = resObj.getNumber("count") ?: (if (UTSArray.isArray(resdata)) {
								(resdata as UTSArray<Any?>).length
							} else {
								0
							})
						} else if (UTSArray.isArray(resdata)) {
							total = (resdata as UTSArray<Any?>).length
						}
					}
					// Example: page 2, limit 10, total 25 gives 20 < 25, so true; page 3 gives 30
					// < 25, so false.
					hasmore = page * limit < total
					// 如果是 head 查询，直接返回空数据
					if (this._options.head == true) {
						// Head and count queries return null data and hasmore false, but keep
						// total, page and limit.
						return@w AkReqResponse<Any>(selectRes.status, null, selectRes.headers, selectRes.error, total, page, limit, false, selectRes)
					} else {
						return@w AkReqResponse<Any>(selectRes.status, selectRes.data, selectRes.headers, selectRes.error, total, page, limit, hasmore, selectRes)
					}
				}
				else -> {
					// 处理其他动作
					res = this._supa.select(this._table, filter, this._options).await()
				}
			}
			// Responses from insert, update, delete and rpc are returned as they come, except that
			// missing data is replaced by an empty object.
			val response = res as AkReqResponse<Any>
			// 确保 data 字段存在，不为 null
			if (response.get("data") == null) {
				response.set("data", UTSJSONObject())
			}
			return@w response
		}
		)
	}

	/**
	 * Reified T lets each row be parsed into the caller's type. A row that parses to null is kept
	 * as it is, with a warning.
	 */
	inline fun <reified T> executeAs(): UTSPromise<AkReqResponse<T>> {
		return wrapUTSPromise<AkReqResponse<T>>(suspend w@{
			val result = this.execute().await()
			// 如果没有数据，直接返回原结果
			if (result.data == null) {
				return@w result as AkReqResponse<T>
			}
			// 尝试将 UTSJSONObject 转换为目标类型
			var convertedData: Any? = null
			try {
				if (UTSArray.isArray(result.data)) {
					// 处理数组数据
					val dataArray = result.data as UTSArray<Any>
					val convertedArray = utsArrayOf<Any>()
					for (item in dataArray) {
						// Items that are not JSON objects are wrapped in one first, so every item
						// goes through the same parse.
						if (item is UTSJSONObject) {
							val parsed = item.parse<T>() // First parse to get the object @@uts-ignore
							if (parsed != null) {
								convertedArray.push(parsed!!)
							} else {
								console.warn("转换失败，使用原始对象：", item, " at components/supadb/aksupa.uts:470")
								convertedArray.push(item)
							}
						} else {
							val jsonObj = UTSJSONObject(item, UTSSourceMapPosition("jsonObj", "components/supadb/aksupa.uts", 471, 31)) // 非 UTSJSONObject 先包装为 UTSJSONObject 再解析
							val parsed = jsonObj.parse<T>() // First parse to get the object @@uts-ignore
							if (parsed != null) {
								convertedArray.push(parsed!!)
							} else {
								console.warn("转换失败，使用原始对象：", item, " at components/supadb/aksupa.uts:485")
								convertedArray.push(item)
							}
						}
					}
					convertedData = convertedArray
				} else {
					// 处理单个对象或基本类型数据
					val convertedArray = utsArrayOf<Any>()
					// Single-object data is also returned as a one-element array. If parsing gives
					// null, the original object is put in the array instead.
					if (result.data is UTSJSONObject) {
						val parsed = (result.data as UTSJSONObject).parse<T>() // First parse to get the object @@uts-ignore
						if (parsed != null) {
							convertedArray.push(parsed!!)
						} else {
							convertedArray.push(result.data!!)
						}
					} else {
						val jsonObj = UTSJSONObject(result.data, UTSSourceMapPosition("jsonObj", "components/supadb/aksupa.uts", 496, 27))  // 非 UTSJSONObject 先包装为 UTSJSONObject 再解析
						val parsed = jsonObj.parse<T>() // First parse to get the object @@uts-ignore
						if (parsed != null) {
							convertedArray.push(parsed!!)
						} else {
							convertedArray.push(result.data!!)
						}
					}
					convertedData = convertedArray
				}
			} catch (e: Throwable) {
				// Any exception during conversion keeps the original data unchanged, so callers
				// may receive unparsed objects.
				console.warn("数据类型转换失败，使用原始数据:", e, " at components/supadb/aksupa.uts:516")
				console.log(result.data, " at components/supadb/aksupa.uts:517")
				// 转换失败时，直接使用原数据
				convertedData = result.data as Any
			}
			// 用转换后的数据替换原结果的 data
			result.data = convertedData
			return@w result as AkReqResponse<T>
		}
		)
	}
}
