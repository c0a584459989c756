package com.ai.ipu.restful.web;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ServletManager {

	/**
	 * The session of the request the current thread serves, created when it has none.
	 */
	public static HttpSession getSession() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
	}

}
