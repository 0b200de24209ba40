package net.dratenix.shape.data.dto.field;

import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.FieldType;

public class IntegerField implements FieldType {

	@Override
	public Boolean check(IDto dto, String fieldName) {
		// true for any int, false when the field is absent or not an integer
		try {
			Integer.parseInt(dto.get(fieldName));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
