package bralabex.data.codetext.support;

import bralabex.data.codetext.CodeText;

/**
 * 码表数据-对于缓存表数据进行的封装.
 */
public class CodeTextArrayContent {

	private final CodeText[] content;
	
	private final long creationTime;

	/**
	 * Constructor by code text array content
	 * @param content the code text items
	 */
	public CodeTextArrayContent(CodeText[] content) {
		this.content = content;
		// The creation time is taken once, at construction.
		this.creationTime = System.currentTimeMillis();
	}

	public CodeText[] getContent() {
		return content;
	}

	public long getCreationTime() {
		return creationTime;
	}
	
	/**
	 * Check if the content was created exceed given {@code lifeTimeInSecond} seconds.
	 * 
	 * @param lifeTimeInSecond
	 * @return {@code true} if the content is expired
	 */
	public boolean isExpired(long lifeTimeInSecond) {
		// The comparison is strictly greater. With 60 seconds, the content expires only after more
		// than 60000 ms. With 0, it expires once any millisecond has passed.
		if(System.currentTimeMillis() - creationTime > lifeTimeInSecond * 1000L) {
			return true;
		}
		return false;
	}
	
}
