package ru.normevel.tv;

import java.util.List;

/**
 * Интерфейс обработки результата поиска
 */
public interface ISearchResultHandler {
	/**
	 * Обрабатывает найденные каналы
	 *
	 * @param list результат поиска
	 */
	void handle(final List<TVChannel> list);
}
