/*
 * Stand-in for the Solr search servers (search.<ZONA_RU>, the partner index and the index that
 * ZonaSearchProvider.main names): GET or form-POST /solr/<core>/select[/] over the cores entity, torrent,
 * partner_episode and ofday, each an in-memory Apache Lucene index built from the docs of
 * standin/search/<core>.json; q goes through Lucene's classic query parser (default operator OR), with
 * numeric and date fields as points and the rest as words (text fields) or terms. start, rows, sort
 * (score or numeric fields), fl and wt=json as Solr takes them; the reply is Solr's JSON. /notify answers
 * "ok"; other paths are served as data files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import ru.normevel.core.utils.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers Solr-style select requests. On first use of a core, core() builds an in-memory Lucene
 * index from that core's JSON docs and caches it. Each indexed document stores only its position
 * in the docs array, so a reply returns the docs' original JSON values rather than anything read
 * back from Lucene. A query goes through a classic-parser subclass: fields listed in KINDS become
 * text, point or range queries, and all others become exact term queries. Paging, sort and fl are
 * then applied to the hits. The class also records /notify calls and serves other paths as data
 * files.
 */
public class SearchService implements StandInServer.Service {

	private enum Kind { TEXT, LONG, DOUBLE, DATE, TERMS }

	/** The kind of every field that is not plain terms. */
	private static final Map<String, Kind> KINDS = new HashMap<>();

	static {
		for (String f : new String[] { "name_original", "name_rus_search", "name_rus", "name_eng" }) {
			KINDS.put(f, Kind.TEXT);
		}
		for (String f : new String[] { "id", "strid", "kinopoisk_id", "year", "release_date_int", "rating_count",
				"popularity", "seeds", "peers", "quality", "audio_quality", "quality_id", "audio_quality_id", "indexed",
				"size_bytes", "runtime", "tor_count", "partner_entity_id", "episode_id", "serial_end_year",
				"loading_success_count", "loading_fail_count", "loading_time_sum" }) {
			KINDS.put(f, Kind.LONG);
		}
		KINDS.put("rating", Kind.DOUBLE);
		KINDS.put("release_date", Kind.DATE);
	}

	private static final Set<String> CORE_NAMES = Set.of("entity", "torrent", "partner_episode", "ofday");
	private static final Pattern SELECT = Pattern.compile("/solr/([^/]+)/select/?");
	private static final String ORDINAL = "_n";
	/**
	 * Rows are capped at 10000 here, while Solr applies no such cap. A larger rows value therefore
	 * returns fewer docs than Solr would, although numFound still gives the full count.
	 */
	private static final int MAX_ROWS = 10000;
	/** Solr's HTTP server takes request lines up to 8 KB and answers 414 to longer ones. */
	private static final int MAX_URI = 8192;

	/** The cores, shared by the hosts. */
	private static final Map<String, Core> CORES = new HashMap<>();

	/** The movie notifications received ("movieId date"), in order. */
	public static final List<String> NOTIFICATIONS = new CopyOnWriteArrayList<>();

	private final String host;

	private static class Core {
		final Object[] docs;
		final IndexSearcher searcher;

		Core(Object[] docs, IndexSearcher searcher) {
			this.docs = docs;
			this.searcher = searcher;
		}
	}

	SearchService(String host) {
		this.host = host;
	}

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Matcher m = SELECT.matcher(path);
		if (exchange.getRequestURI().toString().length() > MAX_URI) {
			reply(exchange, 414, error(414, "URI Too Long"));
		} else if (path.equals("/notify") || path.equals("/notify/")) {
			NOTIFICATIONS.add(params.get("movieId") + " " + params.get("date"));
			StandInServer.send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} else if (!m.matches()) {
			StandInServer.serveFile(exchange, host, path);
		} else if (!CORE_NAMES.contains(m.group(1))) {
			reply(exchange, 404, error(404, "no such core: " + m.group(1)));
		} else {
			Core core = core(m.group(1));
			try {
				reply(exchange, 200, select(core, params));
			} catch (ParseException | RuntimeException e) {
				String msg = String.valueOf(e.getMessage()).split("\n")[0];
				reply(exchange, 400, error(400, "org.apache.solr.search.SyntaxError: " + msg));
			}
		}
	}

	/** The docs of the data file standin/search/<name>.json. */
	static Object[] docs(String name) throws IOException {
		return (Object[]) StandInServer.data("search/" + name + ".json");
	}

	private static synchronized Core core(String name) throws IOException {
		Core core = CORES.get(name);
		if (core == null) {
			Object[] docs = docs(name);
			ByteBuffersDirectory dir = new ByteBuffersDirectory();
			try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()))) {
				for (int i = 0; i < docs.length; i++) {
					writer.addDocument(document(i, (Map<?, ?>) docs[i]));
				}
			}
			core = new Core(docs, new IndexSearcher(DirectoryReader.open(dir)));
			CORES.put(name, core);
		}
		return core;
	}

	private static Document document(int ordinal, Map<?, ?> doc) {
		Document d = new Document();
		d.add(new StoredField(ORDINAL, ordinal));
		if (!doc.containsKey("adult")) {
			d.add(new StringField("adult", "false", Field.Store.NO));
		}
		for (Map.Entry<?, ?> e : doc.entrySet()) {
			String field = String.valueOf(e.getKey());
			Object value = e.getValue();
			if (value == null || String.valueOf(value).isBlank()) {
				continue;
			}
			switch (KINDS.getOrDefault(field, Kind.TERMS)) {
			case TEXT:
				d.add(new TextField(field, String.valueOf(value), Field.Store.NO));
				break;
			case LONG:
				long l = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
				d.add(new LongPoint(field, l));
				d.add(new NumericDocValuesField(field, l));
				break;
			case DOUBLE:
				double v = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
				d.add(new DoublePoint(field, v));
				d.add(new DoubleDocValuesField(field, v));
				break;
			case DATE:
				long millis = Instant.parse(value.toString().trim()).toEpochMilli();
				d.add(new LongPoint(field, millis));
				d.add(new NumericDocValuesField(field, millis));
				break;
			default:
				for (String term : terms(value instanceof Object[] ? String.join(" ", Arrays.stream((Object[]) value)
						.map(String::valueOf).toArray(String[]::new)) : String.valueOf(value))) {
					d.add(new StringField(field, term, Field.Store.NO));
				}
			}
		}
		return d;
	}

	private static List<String> terms(String value) {
		List<String> terms = new ArrayList<>();
		for (String term : value.split("[\\s;,]+")) {
			if (!term.isEmpty()) {
				terms.add(term);
			}
		}
		return terms;
	}

	private Map<String, Object> select(Core core, Map<String, String> params) throws ParseException, IOException {
		String q = params.getOrDefault("q", "").trim();
		Query query = q.isEmpty() ? new MatchAllDocsQuery() : new Parser().parse(q);
		int start = Math.max(0, Integer.parseInt(params.getOrDefault("start", "0").trim()));
		long rows = Math.min(MAX_ROWS, Math.max(0, Long.parseLong(params.getOrDefault("rows", "10").trim())));
		IndexSearcher searcher = core.searcher;
		int n = (int) Math.max(1, Math.min(start + rows, searcher.getIndexReader().maxDoc()));
		TopDocs top = searcher.search(query, n, sort(params.get("sort")), true);

		String fl = params.getOrDefault("fl", "").trim();
		List<String> fields = Arrays.asList(fl.split("[,\\s]+"));
		boolean all = fl.isEmpty() || fields.contains("*");
		List<Object> docs = new ArrayList<>();
		for (int i = start; i < top.scoreDocs.length && i < start + rows; i++) {
			ScoreDoc hit = top.scoreDocs[i];
			int ordinal = searcher.storedFields().document(hit.doc).getField(ORDINAL).numericValue().intValue();
			Map<String, Object> doc = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) core.docs[ordinal]).entrySet()) {
				if (all || fields.contains(String.valueOf(e.getKey()))) {
					doc.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
			if (fields.contains("score")) {
				doc.put("score", hit.score);
			}
			docs.add(doc);
		}
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("numFound", searcher.count(query));
		response.put("start", start);
		response.put("docs", docs);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("responseHeader", header(0, params));
		result.put("response", response);
		return result;
	}

	/** Solr's sort: "field dir,field dir"; score is relevance; docs missing a numeric field sort as 0. */
	private static Sort sort(String spec) {
		List<SortField> fields = new ArrayList<>();
		for (String part : spec == null ? new String[0] : spec.trim().split("\\s*,\\s*")) {
			String[] fd = part.trim().split("\\s+");
			boolean desc = fd.length > 1 && fd[1].equalsIgnoreCase("desc");
			Kind kind = KINDS.get(fd[0]);
			if (fd[0].equals("score")) {
				fields.add(new SortField(null, SortField.Type.SCORE, !desc));
			} else if (kind == Kind.LONG || kind == Kind.DATE) {
				SortField f = new SortField(fd[0], SortField.Type.LONG, desc);
				f.setMissingValue(0L);
				fields.add(f);
			} else if (kind == Kind.DOUBLE) {
				SortField f = new SortField(fd[0], SortField.Type.DOUBLE, desc);
				f.setMissingValue(0.0);
				fields.add(f);
			}
		}
		// A sort on a field that is not score, numeric or date adds no SortField and is dropped
		// without error. Solr would instead sort by that field or answer 400.
		return fields.isEmpty() ? Sort.RELEVANCE : new Sort(fields.toArray(new SortField[0]));
	}

	/** The classic parser, with numeric and date fields as points and term fields unanalysed. */
	private static class Parser extends QueryParser {
		Parser() {
			super("name_original", new StandardAnalyzer());
			setSplitOnWhitespace(true);
		}

		@Override
		protected Query getFieldQuery(String field, String text, boolean quoted) throws ParseException {
			Kind kind = KINDS.getOrDefault(field, Kind.TERMS);
			switch (kind) {
			case TEXT:
				return super.getFieldQuery(field, text, quoted);
			case LONG:
			case DATE:
				return LongPoint.newExactQuery(field, toLong(kind, text));
			case DOUBLE:
				return DoublePoint.newExactQuery(field, toDouble(text));
			default:
				List<String> terms = terms(text);
				if (terms.size() == 1) {
					return new TermQuery(new Term(field, terms.get(0)));
				}
				BooleanQuery.Builder b = new BooleanQuery.Builder();
				for (String term : terms) {
					b.add(new TermQuery(new Term(field, term)), BooleanClause.Occur.SHOULD);
				}
				return terms.isEmpty() ? null : b.build();
			}
		}

		@Override
		protected Query getRangeQuery(String field, String from, String to, boolean fromIn, boolean toIn)
				throws ParseException {
			Kind kind = KINDS.getOrDefault(field, Kind.TERMS);
			switch (kind) {
			case TEXT:
				return super.getRangeQuery(field, from, to, fromIn, toIn);
			case LONG:
			case DATE:
				long lo = from == null ? Long.MIN_VALUE : toLong(kind, from) + (fromIn ? 0 : 1);
				long hi = to == null ? Long.MAX_VALUE : toLong(kind, to) - (toIn ? 0 : 1);
				return LongPoint.newRangeQuery(field, lo, hi);
			case DOUBLE:
				double dlo = from == null ? Double.NEGATIVE_INFINITY : fromIn ? toDouble(from) : Math.nextUp(toDouble(from));
				double dhi = to == null ? Double.POSITIVE_INFINITY : toIn ? toDouble(to) : Math.nextDown(toDouble(to));
				return DoublePoint.newRangeQuery(field, dlo, dhi);
			default:
				return TermRangeQuery.newStringRange(field, from, to, fromIn, toIn);
			}
		}

		private static long toLong(Kind kind, String text) throws ParseException {
			try {
				return kind == Kind.DATE ? Instant.parse(text).toEpochMilli() : Long.parseLong(text);
			} catch (NumberFormatException | DateTimeParseException e) {
				throw new ParseException("Invalid " + (kind == Kind.DATE ? "date" : "number") + ": " + text);
			}
		}

		private static double toDouble(String text) throws ParseException {
			try {
				return Double.parseDouble(text);
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid number: " + text);
			}
		}
	}

	private static Map<String, Object> header(int status, Map<String, String> params) {
		Map<String, Object> header = new LinkedHashMap<>();
		header.put("status", status);
		// QTime is always 0 here, whereas Solr reports the query's elapsed milliseconds.
		header.put("QTime", 0);
		if (params != null) {
			header.put("params", params);
		}
		return header;
	}

	private static Map<String, Object> error(int code, String msg) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("msg", msg);
		error.put("code", code);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("responseHeader", header(code, null));
		result.put("error", error);
		return result;
	}

	private static void reply(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
		StandInServer.sendGzipIfAccepted(exchange, status, "application/json; charset=UTF-8",
				JSON.toString(body).getBytes(StandardCharsets.UTF_8));
	}
}
