package com.weibo.oxeye.protocol;

/**
 * <p>
 * 将输出的string提取为想要的对象
 * </P>
 * 
 */
public interface ResultExtractor<T> {
	/**
	 * Turns the raw result text of a command into a T.
	 */
	T extract(String str);
}
