package ru.normevel.radio;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.broadcast.BroadcastSearchProvider;

/**
 * Searches the radio stations of the parser's list, as the broadcasts are searched.
 */
public class RadioSearchProvider extends BroadcastSearchProvider {

	public RadioSearchProvider(BroadcastParser parser) {
		super(parser);
	}

	@Override
	public String getName() {
		return "Радио";
	}

	@Override
	public String getSearchType() {
		return "radio";
	}
}
