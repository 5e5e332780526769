package com.telnonor.admin.service;

import org.springframework.stereotype.Service;

/**
 * The process details service; the dump phases only look it up.
 */
@Service
public class ProcessDetailsService {
}
