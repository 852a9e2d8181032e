/*
 * Builds one JPA Criteria predicate of the form "x op y". x is a property path string or an
 * Expression, op is one of the Op constants, and y is the operand. The builder stores the three
 * values when constructed. build resolves x to an Expression through the QueryHelper, and Op.build
 * then either passes y on as an Expression or converts it to x's Java type before the
 * constant-specific doBuild creates the Predicate. Conversions not handled in code fall back to a
 * Spring ConversionService, which a static listener stores once the application context refreshes.
 * The factory methods return null instead of throwing when y is not acceptable for the op.
 */
package bralabex.data.jpa.support;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.convert.ConversionService;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.util.DatetimeScale;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZDateUtils;
import bralabex.core.util.ZNumberUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.util.ZEntityUtils;

public class SimplePredicateBuilder extends PredicateBuilder implements Serializable {

	private static ConversionService conversionService;

	static {
		// Registered when the class loads; conversionService stays null until a context refresh
		// delivers the bean, so the fallback conversion depends on that event having happened.
		ZSpringApplicationListener.addListener(new ContextRefreshEventListener() {

			@Override
			public void postContextRefresh(ApplicationContext context) {
				conversionService = context.getBean(ConversionService.class); 
			}
		});
	}
	
	/**
	 * NOT_IN 等于 不含有
	 *
	 */
	public static enum Op {
		EQ {
			@Override
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				// An Expression y compares two columns; any other y is bound as a literal value.
				return y instanceof Expression ? cb.equal(xExpression, (Expression)y) : cb.equal(xExpression, y);
			}
		},
		NOT_EQ {
			@Override
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				return y instanceof Expression ? cb.notEqual(xExpression, (Expression)y) : cb.notEqual(xExpression, y);
			}
		},
		GT {
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				return y instanceof Expression ? cb.greaterThan(xExpression, (Expression) y) : cb.greaterThan(xExpression, (Comparable) y);
			}
		},
		/**
		 * 大于等于
		 * 
		 * 参照 :
		 * {@link Op#LTE}
		 */
		GTE {
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				return y instanceof Expression ? cb.greaterThanOrEqualTo(xExpression, (Expression) y) : cb.greaterThanOrEqualTo(xExpression, (Comparable) y);
			}
		},
		LT {
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				return y instanceof Expression ? cb.lessThan(xExpression, (Expression) y) : cb.lessThan(xExpression, (Comparable) y);
			}
		},
		/**
		 * 小于等于
		 * 
		 * 日期类型的y按其精度处理:
		 * <li>只有年月: <code><b>field <= 当月1日</b></code></li>
		 * <li>只有日期: <code><b>field < 目标日期 + 1天</b></code></li>
		 * <li>到小时/分钟/秒: <code><b>field < 目标时间 + 1小时/1分钟/1秒</b></code></li>
		 */
		LTE {
			@Override
			protected Object convertIfNeed(Expression xExpression, Object x, Object y, QueryHelper<?, ?> helper) {
				// For Date or Calendar columns, y is turned into a Calendar so doBuild can see its
				// precision; other column types use the shared conversion.
				if (xExpression.getJavaType() == Date.class || xExpression.getJavaType() == Calendar.class) {
					y = ZDateUtils.toCalendar(y);
					return y;
				} else {
					return super.convertIfNeed(xExpression, x, y, helper);
				}
			}

			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				if(y instanceof Expression)
					return cb.lessThanOrEqualTo(xExpression, (Expression) y);

				if(y instanceof Date || y instanceof Calendar) {
					Calendar calendar = ZDateUtils.toCalendar(y);
					final boolean lte;
					// Precision is judged by DatetimeScale, and the bound is moved past the last
					// set unit, e.g. y 2015-3-7 10h with no minutes becomes field < 2015-3-7
					// 11:00:00. Only the month-only case keeps <=, and it pins the day to the 1st.
					if (DatetimeScale.DAY.isSet(calendar) == false) {
						// 如果只有年月, 那么<=2014-12, 则转换为 <= 2014-12-1
						calendar.set(Calendar.DAY_OF_MONTH, 1);
						lte = true;
					} else if (DatetimeScale.HOUR.isSet(calendar) == false) {
						// 如果只有天, 没有小时, 那么<=2014-12-12, 则转换为 < 2014-12-13
						calendar.add(Calendar.DATE, 1);
						lte = false;
					} else if (DatetimeScale.MINUTE.isSet(calendar) == false) {
						// 只有小时
						calendar.add(Calendar.HOUR, 1);
						lte = false;
					} else if (DatetimeScale.SECOND.isSet(calendar) == false) {
						// 只有分钟
						calendar.add(Calendar.MINUTE, 1);
						lte = false;
					} else {
						// 到秒
						lte = false;
						calendar.add(Calendar.SECOND, 1);
					}
					Date realDate = calendar.getTime();
					if (isTraceEnabled) {
						logger.trace("actual[{}] : [{}] {} [{}]", hashCode(), x, (lte ? "<=" : "<"), ZDateUtils.format(realDate, "yyyy-M-d H:mm:ss"));
					}
					return lte ? cb.lessThanOrEqualTo(xExpression, realDate) : cb.lessThan(xExpression, realDate);
				} else {
					// 如果不是日期
					return cb.lessThanOrEqualTo(xExpression, (Comparable) y);
				}
			}
		},
		NOT_LIKE {
			@Override
			Predicate doBuild(CriteriaBuilder builder, Expression xExpression, Object x, Object y) {
				// Negates the whole LIKE predicate, so y is handled exactly as LIKE handles it.
				return builder.not(LIKE.doBuild(builder, xExpression, x, y));
			}
		},
		LIKE {
			@Override
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				// y is used as the pattern unchanged; no wildcards are added.
				return y instanceof Expression ? cb.like(xExpression, (Expression)y) : cb.like(xExpression, y.toString());
			}
		},
		LIKE_START {
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				// Appends '%' only, so the match is a prefix match, e.g. y "ab" gives the pattern
				// "ab%".
				return y instanceof Expression ? cb.like(xExpression, (Expression)y) : cb.like(xExpression, y.toString() + "%");
			}
		},
		LIKE_ANY {
			@Override
			boolean ySupportsExpression() {
				// Returning false makes Op.build throw IllegalStateException when y is an
				// Expression, because the pattern is built by text concatenation.
				return false;
			}
			
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				// Wraps y in '%' on both sides, so "ab" matches any value containing "ab".
				return cb.like(xExpression, "%" + y.toString() + "%");
			}
		},
		/**
		 * x必须是String, y可以是一个或多个关键字(使用空格分割)
		 */
		SMART_STRING_QUERY {
			@Override
			boolean ySupportsExpression() {
				return false;
			}
			
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				// Both '*' and the escaped character become '%', and each space-separated word
				// becomes its own pattern, e.g. "ab* cd" gives like 'ab%' OR like 'cd'. No '%' is
				// added around a word, so a word with no wildcard must match exactly.
				y = ZStringUtils.replace((String)y, "*", "%");
				y = ZStringUtils.replace((String)y, "\u00d7", "%");
				String[] yValues = ZStringUtils.split((String)y, " ");
				
				// The chain starts from an empty disjunction, which is false, so the result is
				// true only when at least one word matches; if the split yields no words, the
				// predicate matches nothing.
				Predicate predicate = cb.disjunction();
				for(String item : yValues) {
					// or - linked
					predicate = cb.or(predicate, cb.like(xExpression, item));
				}
				return predicate;
			}
		},
		IS_NULL {
			// No operand is needed, so build skips conversion and passes null y to doBuild.
			boolean yRequired() {
				return false;
			}
			
			@Override
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				return cb.isNull(xExpression);
			}
		},
		IS_NOT_NULL {
			boolean yRequired() {
				return false;
			}
			
			@Override
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				return cb.isNotNull(xExpression);
			}
		},
		NOT_IN {
			@Override
			protected Object convertIfNeed(Expression xExpression, Object x, Object y, QueryHelper<?, ?> helper) {
				// Shares IN's conversion so both accept the same y forms (Collection, array or
				// delimited String).
				return IN.convertIfNeed(xExpression, x, y, helper);
			}

			@Override
			Predicate doBuild(CriteriaBuilder builder, Expression xExpression, Object x, Object y) {
				// The complete IN predicate is negated, including the ORed chunks used for long
				// value lists.
				Predicate inP = IN.doBuild(builder, xExpression, x, y);
				return builder.not(inP);
			}
		},
		IN {
			private static final int MAX_PARAMETER_SIZE = 500;
			
			static final String MSG_YVALUE_BAD_TYPES = "y must be Expression, Object[] or Collection, must not be empty";
			
			@Override
			Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y) {
				if(y instanceof Expression) {
					return xExpression.in((Expression)y);
				}
				
				if(y instanceof Collection) {
					y = ((Collection<?>)y).toArray();
				}
				if(! (y instanceof Object[])) {
					throw new IllegalArgumentException(toString() + MSG_YVALUE_BAD_TYPES);
				}
				
				final Object[] values = (Object[])y;
				final int valSize = values.length; 
				// An empty list is rejected here because an IN clause with no values cannot be
				// built.
				if(valSize == 0)
					throw new IllegalArgumentException("invalid comparision with x[" + x + "] and " + Op.IN.name() + "/" + Op.NOT_IN.name() + ": " + MSG_YVALUE_BAD_TYPES);
				// One value becomes a plain equality; up to 500 values become a single IN list;
				// more are split into IN lists of 500 joined by OR, e.g. 1201 values give lists of
				// 500, 500 and 201.
				if(valSize == 1) {
					if (isTraceEnabled) {
						logger.trace("actual[{}] : [{}] = [{}]", hashCode(), x, values[0]);
					}
					return cb.equal(xExpression, values[0]);
				} else if(valSize <= MAX_PARAMETER_SIZE) {
					return xExpression.in(values);
				} else  {
					// 分组in查询
					@SuppressWarnings({ "unchecked", "rawtypes" })
					List<List> batches = ZCollectionUtils.split(values, MAX_PARAMETER_SIZE);
					Predicate[] ps = new Predicate[batches.size()];
					int pi = 0;
					for(List batch : batches) {
						ps[pi++] = xExpression.in(batch.toArray());
					}
					return cb.or(ps);
				}
			}
			
			@Override
			protected Object convertIfNeed(Expression xExpression, Object x, Object y, QueryHelper<?, ?> helper) {
				if(y instanceof Collection) {
					y = ((Collection<?>)y).toArray();
				}
				if(y instanceof Object[]) {
					final Object[] rawArray = (Object[])y;
					if(rawArray.length == 0)
						return rawArray;
					// 在这里, 将每个元素转换成x的类型
					final Object[] converteds = Arrays.copyOf(rawArray, rawArray.length, Object[].class);
					for(int i=0; i < converteds.length; ++i) {
						if(converteds[i] == null)
							throw new IllegalArgumentException(toString() + "y can not contain null element");
						// Calls the base Op conversion for each element, not this override, so
						// elements are converted one at a time.
						converteds[i] = super.convertIfNeed(xExpression, x, converteds[i], helper);
					}
					return converteds;
				} else if(y instanceof String) {
					// A String y is split with ", " and then goes through the array branch by
					// recursion, e.g. "1, 2" against an Integer column yields two converted
					// numbers.
					final String[] items = ZStringUtils.split((String)y, ", ");
					return convertIfNeed(xExpression, x, items, helper);
				} else {
					throw new IllegalArgumentException(toString() + MSG_YVALUE_BAD_TYPES + ", but the given is :" + y);
				}
			}
		};
		
		private static final Logger logger = LoggerFactory.getLogger(SimplePredicateBuilder.class);
		
		/**
		 * Read once when the enum class loads, so changing the log level at runtime does not
		 * toggle these trace lines.
		 */
		private static boolean isTraceEnabled = logger.isTraceEnabled();
		
		/**
		 * <pre>
		 * 依次执行 :
		 * y=convertIfNeed, 返回新的y
		 * doBuild
		 * </pre>
		 * @param xExpression
		 * @param x
		 * @param y
		 * @param helper
		 * @return 返回Predicate
		 */
		private Predicate build(Expression xExpression, Object x, Object y, QueryHelper<?, ?> helper) {
			final CriteriaBuilder cb = helper.getBuilder();
			// Ops without an operand ignore y entirely. An Expression y skips conversion and is
			// passed on directly, if the op allows Expressions; any other y is converted first and
			// then passed to doBuild.
			if(yRequired()) {
				if(y instanceof Expression) {
					if(ySupportsExpression()) {
						return doBuild(cb, xExpression, x, y);
					} else {
						throw new IllegalStateException(toString() + "y can not be Expression");
					}
				} else {
					y = convertIfNeed(xExpression, x, y, helper);
					return doBuild(cb, xExpression, x, y);
				}
			} else {
				return doBuild(cb, xExpression, x, null);
			}
		}
		
		/**
		 * 当y的类型与xExpression的类型不符时, 将y转换为xExpression的类型<br/>
		 * <b>如果xExpression的类型为
		 * <p>{@link Boolean} 而y类型为{@link Number}, 则y不等于Integer 0时会转换成<code>true</code> </p>
		 * <p>{@link UuidEntity} 而y类型为{@link String}, 则y会被转换ZEntityUtils.newEntityWithId</p>
		 * <p>{@link Date} 而y类型为{@link String}, 则y会被解析为日期</p>
		 * </b>
		 * 其余情况交给ConversionService转换
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		protected Object convertIfNeed(Expression xExpression, Object x, Object y, QueryHelper<?, ?> helper) {
			final Class xClass = xExpression.getJavaType();
			// y is returned unchanged when x's type is unknown or y is already an instance of it;
			// otherwise String operands are parsed by target type, e.g. "42" against an Integer
			// column goes through ZNumberUtils.parseNumber.
			if(xClass != null && ! xClass.isAssignableFrom(y.getClass())) {
				if(y instanceof String) {
					String yString = (String)y;
					// 如果xClass是Date, 把yObject当成日期解析
					if(xClass == Date.class) {
						return ZDateUtils.parseString(yString);
						
					} else if(xClass == Boolean.class) {
						// A String that is neither recognized as true nor as false is an error,
						// not a default to false.
						if(ZStringUtils.isTrue(yString)) {
							return Boolean.TRUE;
						} else if(ZStringUtils.isFalse(yString)) {
							return Boolean.FALSE;
						} else {
							throw new IllegalArgumentException("can not convert [" + yString + "] to Boolean");
						}
					} else if(UuidEntity.class.isAssignableFrom(xClass)) {
						// 创建一个新的实体
						Class entityClass = WamUtils.findConcreteClass(xClass);
						return ZEntityUtils.newEntityWithId(entityClass, yString);
					} else if(Number.class.isAssignableFrom(xClass)) {
						return ZNumberUtils.parseNumber(y, xClass, false);
					}
				}
				// A numeric y becomes a Boolean: Integer 0 maps to FALSE and any other number to
				// TRUE.
				if(xClass == Boolean.class && y instanceof Number) {
					return (y.equals(Integer.valueOf(0))) ? Boolean.FALSE : Boolean.TRUE;
				} 
				try {
					// Any failure in the fallback conversion is reported as
					// IllegalArgumentException naming the value, its class and the target type.
					return SimplePredicateBuilder.conversionService.convert(y, xClass);
				} catch (Exception e) {
					throw new IllegalArgumentException(String.format("failed to convert ['%s' : %s] to [%s]", y, y.getClass().getName(), xClass.getName()));
				}
			}
			return y;
		}

		@Override
		public String toString() {
			// The name is followed by ". " because this text is used as a prefix in exception
			// messages.
			return "op : " + name() + ". ";
		}
		
		/**
		 * 是否必须提供<code>y</code> (IS_NULL / IS_NOT_NULL 返回false)
		 * @return
		 */
		boolean yRequired() {
			return true;
		}
		
		/**
		 * 是否支持<code>y</code>是<code>{@link Expression}</code>类型
		 * @return
		 */
		boolean ySupportsExpression() {
			return true;
		}
		
		abstract Predicate doBuild(CriteriaBuilder cb, Expression xExpression, Object x, Object y);

		boolean isAcceptableY(Object y) {
			if(yRequired()) {
				// Ops that need y accept it only if ZStringUtils.notEmpty reports it as non-empty;
				// ops without an operand accept anything, including null.
				return ZStringUtils.notEmpty(y);
			} else {
				return true;
			}
		}

	}

	private Object x;
	private Op op;
	private Object y;

	public SimplePredicateBuilder(Object x, Op op) {
		this(x, op, null);
	}

	public SimplePredicateBuilder(Object x, Op op, Object y) {
		// x is rejected when null or an empty String, and y is checked against the op before any
		// field is set, so a constructed builder always holds a valid op and an acceptable y.
		if (x == null || "".equals(x)) {
			throw new IllegalArgumentException("[x] can not be empty");
		}
		if (op == null) {
			throw new IllegalArgumentException("[op] can not be null");
		}
		if (!op.isAcceptableY(y)) {
			throw new IllegalArgumentException(String.format("y[%s] is not accptable for op[%s]", y, op.name()));
		}
		this.x = x;
		this.op = op;
		// A String y is stored trimmed, e.g. " ab " becomes "ab".
		this.y = (y instanceof String) ? y.toString().trim() : y;

		if (Op.isTraceEnabled) {
			if (op.yRequired()) 
				Op.logger.trace("initial[{}] : [{}] {} [{}]", op.hashCode(), x, op.name(), y);
			else 
				Op.logger.trace("initial[{}] : [{}] {}", op.hashCode(), x, op.name());
		}
	}

	public Object getX() {
		return x;
	}

	public Op getOp() {
		return op;
	}

	public Object getY() {
		return y;
	}

	@SuppressWarnings("unchecked")
	public Predicate build(QueryHelper<?, ?> helper) {
		Expression xExpression = null;
	
		if(x instanceof String) {
			// A String x is resolved as a property path through the helper; an Expression x is
			// used as given.
			xExpression = helper.getPath(x.toString());
		} else if(x instanceof Expression) { // 用于 hql : cb.greatThan(root.get("field"), cb.length("y"))
			xExpression = (Expression)x;
		}
		return op.build(xExpression, x, y, helper);
	}

	public String toString() {
		// Gives the same "x@op" form that createIfArgsOk(String, Object) parses.
		return x + "@" + op.name();
	}

	@Override
	public PredicateBuilder shallowCopy(QueryHelper<?, ?> queryHelper) {
		// Returns itself because x, op and y are set only in the constructor and build does not
		// change them.
		return this;
	}

	/**
	 * 参数合法时创建, 否则返回null
	 * @param x
	 * @param op
	 * @param y
	 * @return
	 */
	public static SimplePredicateBuilder createIfArgsOk(Object x, Op op, Object y) {
		// Bad x or op still throws; only an unacceptable y, or a constructor failure, turns into a
		// null result.
		if (x == null || "".equals(x)) {
			throw new IllegalArgumentException("[x] can not be empty");
		}
		if (op == null) {
			throw new IllegalArgumentException("[op] can not be null");
		}
		// Trimming before the check means a blank String such as "  " is tested as "".
		if (y instanceof String) {
			y = ((String) y).trim();
		}

		try {
			if (op.isAcceptableY(y)) {
				return new SimplePredicateBuilder(x, op, y);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 将 x@op 拆分成真正的x, op
	 * @param xWithOp
	 * @param y
	 * @return
	 * @see #createIfArgsOk(Object, Op, Object)
	 */
	public static SimplePredicateBuilder createIfArgsOk(String xWithOp, Object y) {
		// Splits into at most two parts at the first "@", and the op part is matched
		// case-insensitively, e.g. "name@like_start" gives x "name" and LIKE_START. Any failure to
		// read or match the op part becomes IllegalArgumentException.
		String[] xop = ZStringUtils.split(xWithOp, "@", 2);
		Op op = null;
		try {
			op = Op.valueOf(xop[1].toUpperCase());
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid Op : " + xWithOp);
		}
		return createIfArgsOk(xop[0], op, y);
	}
	
	public static Predicate build(QueryHelper<?, ?> helper, Object x, Op op, Object y) {
		// Unlike createIfArgsOk, this throws when y is not acceptable for the op.
		return new SimplePredicateBuilder(x, op, y).build(helper);
	}
}
