/*
 * Syncs an entity's code/text properties with the code tables in two passes. It first gets the
 * cached tuples for the entity's class. The first pass looks up each tuple's CodeText by its key
 * property and records any not-found or disabled entries. Only if no tuple failed does the second
 * pass write code, text and item back onto the entity. CodeTextUpdateResult carries the entity,
 * the problems and a CodeText list whose positions match tuple order.
 */
package bralabex.data.codetext.support;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.util.Assert;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.domain.BizEntity;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.ZEntityUtils;

/** update entity's CodeText properties from CodeTextTable. */
public abstract class AbstractEntityCodeTextUpdater {

	@Resource
	protected CommonDao dao;

	@Resource
	protected CacheableEntityCodeTextTupleFetcher tupleFetcher;

	protected Class<?>[] anyTypes; // 可以支持的类型。选填.

	public void setAnyTypes(Class<?>[] anyTypes) {
		this.anyTypes = anyTypes;
	}

	/** 是否支持此实例. */
	public boolean supports(Object entity) {
		// When anyTypes is set it replaces the BizEntity test entirely, so an empty array supports
		// nothing.
		if (anyTypes != null) {
			for (Class<?> cls : anyTypes) {
				if (cls.isInstance(entity)) { return true; }
			}
			return false;
		}
		return entity instanceof BizEntity;
	}

	/** 同步Entity中的CodeText为DB中的正确的值. */
	public CodeTextUpdateResult update(UuidEntity entity) {
		Assert.notNull(entity);
		// Tuples are cached per class, so the class found here, not entity.getClass() itself,
		// decides which cache entry is used.
		Class<?> entityClass = ZReflectionUtils.findOriginalClass(entity.getClass());
		List<CodeTextTuple> tuples = tupleFetcher.getEntityCodeTextTuples(entityClass);
		// An entity with no tuples gets the shared SUCCESS instance, whose entity is null and
		// whose add methods do nothing.
		if (tuples.isEmpty()) { return CodeTextUpdateResult.SUCCESS; }

		CodeTextUpdateResult result = new CodeTextUpdateResult(entity, tuples.size());
		try {
			this.doUpdateCodeTextTuples(tuples, result);
		} catch (Exception e) {
			throw new IllegalStateException("failed to update CodeText tuples of entity : " + entity.toString(), e);
		}
		return result;
	}

	/** 从DB获取数据，以及检查校验tuples. */
	protected void doUpdateCodeTextTuples(List<CodeTextTuple> tuples, CodeTextUpdateResult result) {
		// 首次循环，检查是不是有错误
		for (CodeTextTuple tuple : tuples) {
			try {
				this.findAndCheckCodeTextTuple(tuple, result);
			} catch (Exception e) {
				throw new IllegalStateException("failed to check property[" + tuple.getCodeProperty().getName() + "] of : " + result.getEntity(), e);
			}
		}
		// On failure the entity is left unchanged, and the caller reads the problems from result.
		if (!result.isSuccess()) { return; }
		// 第二次循环，更新值
		int i = -1;
		// Index i pairs each tuple with the entry the first pass added for it. Every tuple adds
		// exactly one entry while the result is successful. A null entry means the key value was
		// null, so that tuple is skipped and its properties stay as they are.
		for (CodeTextTuple t : tuples) {
			i++;
			CodeText codeText = result.getCodeTexts().get(i);
			if (codeText != null) {
				this.updateCodeTextTuple(t, codeText, result);
			}
		}
	}

	/** 根据key查找CodeText. */
	protected void findAndCheckCodeTextTuple(CodeTextTuple tuple, CodeTextUpdateResult result) {
		CodeText codeText = null;
		UuidEntity entity = result.getEntity();
		// The table comes from the @CodeTextInfo annotation on the code getter.
		CodeTextTable table = CodeTextUtils.getFetcher().get(tuple.getInfoAnnotation().table());
		boolean didFind = false; // 是否已经得到查询结果(包括空结果)
		PropertyDescriptor keyProperty = tuple.getKeyProperty();
		// The branches compare by identity against the key that CodeTextTuple chose by precedence
		// (btm, then item, then code), so at most one branch matches.
		if (tuple.getBtmProperty() == keyProperty) { // btm-key
			String btm = (String) ZReflectionUtils.getPropertyValue(entity, keyProperty);
			if (btm != null) {
				didFind = true;
				codeText = table.getByBtm(btm, false);
			}
		} else if (tuple.getItemProperty() == keyProperty) { // item-key
			UuidEntity item = (UuidEntity) ZReflectionUtils.getPropertyValue(entity, keyProperty);
			if (item != null) {
				didFind = true;
				codeText = table.getById(item.getId(), false);
			}
		} else if (tuple.getCodeProperty() == keyProperty) { // code-key
			String code = (String) ZReflectionUtils.getPropertyValue(entity, keyProperty);
			if (code != null) {
				didFind = true;
				codeText = table.getByCode(code, false);
			}
		} else {
			throw new IllegalStateException("do not know how to get CodeText by : " + tuple);
		}
		// A null key value leaves didFind false, so an unset key is not treated as an error.
		if (didFind) {
			// 检查不存在或者禁用
			if (codeText == null) {
				result.addNotFound(tuple.getDisplayName());
			} else if (Boolean.TRUE.equals(codeText.getDisabled())) {
				result.addDisabled(tuple.getDisplayName());
			}
		}
		// Once any tuple fails, the list is cleared and each later tuple clears it again. Example:
		// tuple A found, B not found, C found gives [a], then [], then [] again, because the
		// result is still a failure.
		if (result.isSuccess()) {
			result.getCodeTexts().add(codeText);
		} else {
			result.getCodeTexts().clear();
		}
	}

	protected void updateCodeTextTuple(CodeTextTuple tuple, CodeText codeText, CodeTextUpdateResult result) {
		// [code-key]已经匹配，所以不用再更新
		PropertyDescriptor keyProperty = tuple.getKeyProperty();
		PropertyDescriptor codeProperty = tuple.getCodeProperty();
		// The two properties are the same only for a code-key tuple, where the code already equals
		// the lookup value.
		if (codeProperty != keyProperty) {
			ZReflectionUtils.setPropertyValue(result.getEntity(), codeProperty, codeText.getCode());
		}

		PropertyDescriptor textProperty = tuple.getTextProperty();
		if (textProperty != null) {
			ZReflectionUtils.setPropertyValue(result.getEntity(), textProperty, codeText.getText());
		}
		// 当通过[btm-key]获取code时，肯定获知item的编码
		if (keyProperty == tuple.getBtmProperty()) {
			PropertyDescriptor itemProperty = tuple.getItemProperty();
			if (itemProperty != null) {
				// 需要判断item的id是否匹配
				UuidEntity old = (UuidEntity) ZReflectionUtils.getPropertyValue(result.getEntity(), itemProperty);
				// The item is replaced only when it is absent or its id differs. The new instance
				// is of the concrete item class and is built from codeText's item id.
				if (old == null || !old.getId().equals(codeText.getItemId())) {
					UuidEntity latest = (UuidEntity) ZEntityUtils.newEntityWithId(tuple.getConcreteItemClass(), codeText.getItemId());
					ZReflectionUtils.setPropertyValue(result.getEntity(), itemProperty, latest);
				}
			}
		}
	}

	public static class CodeTextUpdateResult {
		/**
		 * A shared, effectively immutable result. Its add methods ignore input, so notFounds and
		 * disableds stay null, isSuccess always holds and getCodeTexts is always an empty
		 * immutable list.
		 */
		public static final CodeTextUpdateResult SUCCESS = new CodeTextUpdateResult(null, 0) {
			@Override
			public void addDisabled(String displayName) {
			}

			@Override
			public void addNotFound(String displayName) {
			}

			@Override
			public List<CodeText> getCodeTexts() {
				return Collections.emptyList();
			}

			@Override
			public void setExtData(Map<String, Object> extData) {
			}
		};

		private final UuidEntity entity;
		/**
		 * Both problem lists are created on first add, so their getters return null until
		 * something fails.
		 */
		private List<String> notFounds; // code不存在
		private List<String> disableds; // code已禁用

		private List<CodeText> codeTexts;
		private Map<String, Object> extData; // 放置临时数据

		public CodeTextUpdateResult(UuidEntity entity, int tupleSize) {
			super();
			this.entity = entity;
			// The list is sized to the tuple count because a successful first pass adds one entry
			// per tuple.
			this.codeTexts = new ArrayList<>(tupleSize);
		}

		public UuidEntity getEntity() {
			return entity;
		}

		public List<String> getNotFounds() {
			return notFounds;
		}

		public List<String> getDisableds() {
			return disableds;
		}

		public List<CodeText> getCodeTexts() {
			return codeTexts;
		}

		public Map<String, Object> getExtData() {
			return extData;
		}

		public void setExtData(Map<String, Object> extData) {
			this.extData = extData;
		}

		public void addNotFound(String displayName) {
			if (notFounds == null) {
				notFounds = new ArrayList<>(5);
			}
			notFounds.add(displayName);
		}

		public void addDisabled(String displayName) {
			if (disableds == null) {
				disableds = new ArrayList<>(5);
			}
			disableds.add(displayName);
		}

		public boolean isSuccess() {
			// A null list and an empty list both count as no problems.
			return ZCollectionUtils.isEmpty(notFounds) && ZCollectionUtils.isEmpty(disableds);
		}

		public boolean isFailure() {
			return !isSuccess();
		}

		@Override
		public String toString() {
			return isSuccess() ? "success" : "failure";
		}
	}
}
