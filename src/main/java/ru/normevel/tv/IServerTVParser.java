package ru.normevel.tv;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Интерфейс для ТВ парсеров на сервере
 */
public interface IServerTVParser {
	/**
	 * Парсит данные по ТВ каналам.
	 *
	 * @param parserDir Каталог парсера
	 * @param proxyList Список прокси для парсинга
	 * @throws java.io.IOException ошибка парсинга
	 */
	void parse(final File parserDir, final List<Proxy> proxyList) throws IOException;

	/**
	 * @return Расписания, сгруппированные по id канала.
	 */
	Map<String, List<Map<String, Object>>> getProgramList();

	/**
	 * @return Список каналов.
	 */
	List<TVChannel> getChannels();

	/**
	 * @return Категории каналов.
	 */
	LinkedHashMap<String, String> getCategories();

	/**
	 * @return Имя файла общих типов
	 */
	String getCommonTypesFileName();
}
