package com.adobe.dps.producer.entity.dto;

/**
 * The links of shared content.
 */
public class SharedContentLinks extends ContentLinks {
}
