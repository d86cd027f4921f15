package com.pg;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the component: the Spring context loads the settings and schedules MSDownloadJob.
 */
public class Main {

	public static void main(String[] args) {
		new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
	}
}
