/*
 * Declares a check of one named field of an IDto, answering with a Boolean.
 */
package net.dratenix.shape.data.dto;

import net.dratenix.shape.data.api.IDto;

public interface FieldType {
	public Boolean check(IDto dto, String fieldName);
}
