package ru.normevel.search.zona.filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;

/**
 * Items from a list of ids downloaded once from sourceUrl (a JSON array of strings), kept in
 * fileName in the user folder and read from there when the download fails.
 */
public abstract class AbstractStoredFilterItemFactory<T> implements IFilterItemFactory<List<T>> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStoredFilterItemFactory.class);

	private final FileStore store;
	private final IValueProvider<String> sourceUrl;
	private List<String> ids;

	public AbstractStoredFilterItemFactory(String userDataFolder, String fileName, IValueProvider<String> sourceUrl) {
		this.store = new FileStore(new File(userDataFolder, fileName));
		this.sourceUrl = sourceUrl;
	}

	protected abstract IFilterItem<List<T>> createFilterItem(LinkedHashSet<String> ids);

	/**
	 * Empty while neither the download nor the file gives the list; it is tried again then.
	 */
	private synchronized List<String> getIds() {
		if (ids == null) {
			String text;
			try {
				text = FileDownload.downloadUrl(sourceUrl.getValue(), Utils.UTF_8_CHARSET);
				store.save(text);
			} catch (IOException e) {
				LOGGER.warn("Can't download " + sourceUrl.getValue() + ", the stored list is used", e);
				text = store.load();
			}
			if (text == null) {
				return new ArrayList<>();
			}
			ids = new ArrayList<>();
			for (Object id : (Object[]) JSON.parse(text)) {
				ids.add(String.valueOf(id));
			}
		}
		return ids;
	}

	/**
	 * One item per id of the list.
	 */
	@Override
	public List<IFilterItem<List<T>>> create() {
		List<IFilterItem<List<T>>> items = new ArrayList<>();
		for (String id : getIds()) {
			items.add(createFilterItem(new LinkedHashSet<>(Arrays.asList(id))));
		}
		return items;
	}

	/**
	 * True when every id of the item, less a leading "-" (an exclusion), is in the list.
	 */
	@Override
	public boolean contains(IFilterItem<List<T>> item) {
		List<String> known = getIds();
		for (String id : item.getId().split(" ")) {
			if (!known.contains(id.startsWith("-") ? id.substring(1) : id)) {
				return false;
			}
		}
		return true;
	}
}
