package net.dratenix.shape.data.dto.field;

import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.FieldType;

public class IntegerField implements FieldType {

	@Override
	public Boolean check(IDto dto, String fieldName) {
		// Throws NumberFormatException when the field is absent or not an integer; for any valid
		// int it is true unless the value is exactly Integer.MAX_VALUE.
		return Integer.valueOf(dto.get(fieldName)).intValue()<Integer.MAX_VALUE;
	}

}
