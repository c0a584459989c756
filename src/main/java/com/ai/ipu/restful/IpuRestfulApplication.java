/*
 * Starts a Spring Boot web program and exposes endpoints that log an account in and out and read
 * its session back. Each endpoint binds its request parameters by name and hands them straight to
 * SpringSessionManager's static methods.
 */
package com.ai.ipu.restful;

import com.ai.ipu.restful.backup.SpringStartupParam;
import com.ai.ipu.restful.framework.SpringSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class IpuRestfulApplication {

	public static void main(String[] args) throws Exception {
		// The arguments go through SpringStartupParam first, and Spring sees only the array it
		// returns. Its test shows that this array drops some user arguments and adds Redis
		// settings.
		SpringApplication.run(IpuRestfulApplication.class, SpringStartupParam.transSpringStartupParam(args));
	}

	@RequestMapping("/login")
	public String login(String account, String context) throws Exception {
		return SpringSessionManager.createIpuSession(account, context);
	}

	@RequestMapping("/logout")
	public void logout(String account) throws Exception {
		SpringSessionManager.clearIpuSession(account);
	}

	@RequestMapping("/session")
	public Map<String, Object> session() throws Exception {
		// A plain map, so the reply is a JSON object; after logout the id here is expected to be
		// null.
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("ipuSessionId", SpringSessionManager.getIpuSessionId());
		session.put("account", SpringSessionManager.getAccount());
		session.put("context", SpringSessionManager.getIpuContext());
		return session;
	}

	@RequestMapping("/attr")
	public String attr(String key) {
		return SpringSessionManager.getSessionAttr(key);
	}

}
