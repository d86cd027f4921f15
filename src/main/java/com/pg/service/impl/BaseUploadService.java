package com.pg.service.impl;

/**
 * Common base of the upload services; MSServiceImpl needs nothing from it yet.
 */
public class BaseUploadService {
}
