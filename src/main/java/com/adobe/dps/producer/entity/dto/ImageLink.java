package com.adobe.dps.producer.entity.dto;

/**
 * A link to an image in an entity's content, such as "contents/images/thumbnail".
 */
public class ImageLink extends ContentLink {
}
