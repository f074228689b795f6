/*
 * Maps an interface to an implementation class named in a classpath properties file and creates it
 * by reflection. The key is the interface's simple name, and the implementation is built through
 * its Context constructor. Failures yield null.
 */
package com.ralrilor.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

public class BeanFactory {
	public static Properties properties;
	static{
		// Loads the file once, when the class is first used. If an IOException occurs it is
		// printed, and properties may be left empty or partly loaded.
		try (InputStream in = BeanFactory.class.getClassLoader().getResourceAsStream("properties.properties")) {
			properties = new Properties();
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据接口返回它的实现类的对象，失败时返回null
	 * 返回不同的子类对象
	 * 
	 */
	public static <T> T getEngineImpl(Class<T> clazz,Context context){
		T obj = null;
		/*
		获取接口的名称
		根据接口的名称获取它对应的实现类的名称，用于创建实现类对应的Class对象
		根据class对象获取Constructor对象
		根据constructor对象创建出一个对象
		 */
		String key = clazz.getSimpleName();
		// A missing key gives null, so Class.forName throws; the catch turns that into a null
		// result.
		String value = properties.getProperty(key);
		try {
			Class<?> typeClazz = Class.forName(value);
			Class<?>[] paramsTypes = {Context.class};
			// The implementation needs a public constructor taking exactly one Context, because
			// getConstructor finds only public ones.
			Constructor<?> constructor = typeClazz.getConstructor(paramsTypes);
	        obj = (T) constructor.newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
}
