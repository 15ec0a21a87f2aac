/*
 * Builds a single-line curl command string from one recorded HAR request. Tokens are appended to a
 * list in a fixed order: curl and --location, the method unless it is GET, the body options, then
 * the headers, and the URL last. Headers are gathered into a map before the body is handled,
 * because the file-upload and multipart handlers remove Content-Type from that map before it is
 * written out. Body handlers run in a fixed order (file-upload comment, multipart, url-encoded,
 * plain text), and the first that accepts the body wins.
 */
package com.evvania.katalon.core.webservice.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarNameValuePair;
import net.lightbody.bmp.core.har.HarPostData;
import net.lightbody.bmp.core.har.HarRequest;

public class CurlCommandGenerator {

	/**
	 * One parsed multipart part; isFile is set when its Content-Disposition line contains
	 * filename=, and the value is then written after @ in the --form option.
	 */
	private record MultipartField(String name, String value, boolean isFile) {
	}

	private static final ObjectMapper objectMapper = new ObjectMapper();

	// Bodies larger than 50KB are replaced by a placeholder in the command
	private static final int MAX_BODY_SIZE_BYTES = 50 * 1024;

	private static final String FILE_UPLOAD_PREFIX = "FILE_UPLOAD:";

	private static final String NEWLINE_PATTERN = "\r?\n";
	private static final String BOUNDARY_PREFIX = "--";
	private static final String BOUNDARY_SUFFIX = "--";
	/**
	 * Ends the quoted string, adds an escaped quote and reopens the quote, so it's becomes
	 * 'it'\''s' for the shell.
	 */
	private static final String SHELL_ESCAPED_SINGLE_QUOTE = "'\\''";

	private CurlCommandGenerator() {
		// Prevent instantiation
	}

	public static String generateCurlCommand(HarEntry harEntry) {
		if (harEntry == null || harEntry.getRequest() == null) {
			return "";
		}

		HarRequest request = harEntry.getRequest();
		List<String> curlParts = new ArrayList<>();

		curlParts.add("curl");
		curlParts.add("--location");

		addMethodIfNotGet(curlParts, request.getMethod());

		// Must run before handlePostData, which edits this map by removing content-type.
		Map<String, String> uniqueHeaders = collectHeaders(request.getHeaders());
		handlePostData(curlParts, uniqueHeaders, request);
		addHeadersAndUrl(curlParts, uniqueHeaders, request);

		return String.join(" ", curlParts);
	}

	private static void addMethodIfNotGet(List<String> curlParts, String method) {
		if (!"GET".equalsIgnoreCase(method)) {
			curlParts.add("--request");
			curlParts.add(method);
		}
	}

	/**
	 * Keys are lowercased, so Accept and accept collapse into one entry; putIfAbsent keeps the
	 * first occurrence, and LinkedHashMap keeps the recorded order. The stored text keeps the
	 * original name casing. CR and LF are stripped so a header stays on one line, and quotes are
	 * escaped here rather than when the header is written out.
	 */
	private static Map<String, String> collectHeaders(List<HarNameValuePair> headers) {
		Map<String, String> uniqueHeaders = new LinkedHashMap<>();

		for (HarNameValuePair header : headers) {
			if (header.getName() != null && header.getValue() != null) {
				String key = header.getName().toLowerCase();
				String sanitized = header.getValue().replace("\n", "")
						.replace("\r", "")
						.replace("'", SHELL_ESCAPED_SINGLE_QUOTE);
				uniqueHeaders.putIfAbsent(key, String.format("%s: %s", header.getName(), sanitized));
			}
		}
		return uniqueHeaders;
	}

	private static boolean handlePostData(List<String> curlParts, Map<String, String> uniqueHeaders, HarRequest request) {
		HarPostData postData = request.getPostData();
		if (postData == null) return false;

		// A FILE_UPLOAD: comment takes precedence even when the mime type is multipart or
		// url-encoded.
		if (handleFileUploadComment(curlParts, uniqueHeaders, postData, request)) return true;
		if (handleMultipartFormData(curlParts, uniqueHeaders, postData)) return true;
		if (handleUrlEncodedFormData(curlParts, postData)) return true;

		handleTextBasedBody(curlParts, postData);
		return true;
	}

	private static boolean handleFileUploadComment(List<String> curlParts, Map<String, String> uniqueHeaders,
			HarPostData postData, HarRequest request) {
		String comment = postData.getComment();
		if (comment == null || !comment.startsWith(FILE_UPLOAD_PREFIX)) return false;

		// Example: comment "FILE_UPLOAD: /tmp/a.txt" yields --form 'file=@/tmp/a.txt'; an empty
		// path falls through to the next handler.
		String filePath = comment.substring(FILE_UPLOAD_PREFIX.length()).trim();
		if (filePath.isEmpty()) return false;

		curlParts.add("--form");
		curlParts.add(String.format("'file=@%s'", filePath.replace("'", SHELL_ESCAPED_SINGLE_QUOTE)));
		// curl --form writes its own multipart Content-Type, so the recorded one is dropped.
		uniqueHeaders.remove("content-type");
		return true;
	}

	private static boolean handleMultipartFormData(List<String> curlParts, Map<String, String> uniqueHeaders,
			HarPostData postData) {
		String mimeType = postData.getMimeType();
		if (mimeType == null || !mimeType.toLowerCase().startsWith("multipart/form-data")) return false;

		String body = postData.getText();
		// An empty body falls through; the text handler also skips it, so no body option is
		// emitted.
		if (body == null || body.isEmpty()) return false;

		// If no field parses, this still returns true with Content-Type removed, and no --form is
		// emitted.
		List<MultipartField> fields = parseMultipartFormData(body);
		// curl --form sets its own boundary, so the recorded Content-Type is dropped as for a file upload
		uniqueHeaders.remove("content-type");
		for (MultipartField field : fields) {
			curlParts.add("--form");
			String escapedName = safe(field.name());
			String escapedValue = safe(field.value());
			if (field.isFile()) {
				curlParts.add(String.format("'%s=@%s'", escapedName, escapedValue));
			} else {
				curlParts.add(String.format("'%s=%s'", escapedName, escapedValue));
			}
		}
		return true;
	}

	private static boolean handleUrlEncodedFormData(List<String> curlParts, HarPostData postData) {
		String mimeType = postData.getMimeType();
		if (mimeType == null || !mimeType.toLowerCase().contains("application/x-www-form-urlencoded"))
			return false;

		// Params are preferred over the raw text. Example: a=1 and b=x y give --data-urlencode
		// 'a=1' --data-urlencode 'b=x y'.
		if (postData.getParams() != null && !postData.getParams().isEmpty()) {
			List<String> formData = postData.getParams().stream()
					.filter(p -> p.getName() != null && p.getValue() != null)
					.map(p -> String.format("%s=%s", p.getName(), p.getValue()))
					.collect(Collectors.toList());

			if (!formData.isEmpty()) {
				// one option a field: curl encodes all after the first '=', so joined fields would arrive as one
				formData.forEach(field -> curlParts.addAll(List.of("--data-urlencode",
						String.format("'%s'", field.replace("'", SHELL_ESCAPED_SINGLE_QUOTE)))));
				return true;
			}
		}

		// the recorded text is sent as it was posted, already encoded
		String text = postData.getText();
		if (text != null && !text.trim().isEmpty()) {
			curlParts.add("--data");
			curlParts.add(String.format("'%s'", text.replace("'", SHELL_ESCAPED_SINGLE_QUOTE)));
			return true;
		}

		return false;
	}

	private static void handleTextBasedBody(List<String> curlParts, HarPostData postData) {
		String body = postData.getText();
		if (body == null || body.isEmpty()) return;

		// Byte length uses the platform default charset and is compared with 51200.
		if (body.getBytes().length > MAX_BODY_SIZE_BYTES) {
			curlParts.add("--data");
			curlParts.add("'[Request body truncated: exceeds 50KB limit]'");
			return;
		}

		String processedBody = processBodyContent(body, postData.getMimeType());
		curlParts.add("--data");
		curlParts.add(String.format("'%s'", processedBody.replace("'", SHELL_ESCAPED_SINGLE_QUOTE)));
	}

	private static String processBodyContent(String body, String mimeType) {
		// && binds tighter than ||, so a body starting with { or [ is minified whatever its mime
		// type.
		if (mimeType != null && mimeType.toLowerCase().contains("json") || looksLikeJson(body)) {
			return minifyJson(body);
		}
		return body;
	}

	private static String safe(String value) {
		return value == null ? "" : value.replace("'", SHELL_ESCAPED_SINGLE_QUOTE);
	}

	private static void addHeadersAndUrl(List<String> curlParts, Map<String, String> headers, HarRequest request) {
		for (String headerValue : headers.values()) {
			curlParts.add("--header");
			// Values were escaped in collectHeaders and are only wrapped in quotes here.
			curlParts.add(String.format("'%s'", headerValue));
		}

		String url = request.getUrl();
		if (url != null) {
			curlParts.add(String.format("'%s'", url.replace("'", SHELL_ESCAPED_SINGLE_QUOTE)));
		}
	}

	private static boolean looksLikeJson(String body) {
		if (body == null) {
			return false;
		}

		String trimmed = body.trim();
		// True when the trimmed body starts with { or [.
		return !(!trimmed.startsWith("{") && !trimmed.startsWith("["));
	}

	private static String minifyJson(String json) {
		try {
			// A Jackson round trip drops insignificant whitespace. On a parse failure, whitespace
			// runs collapse to one space, so "{ a:\n 1 }" becomes "{ a: 1 }".
			Object parsed = objectMapper.readValue(json, Object.class);
			return objectMapper.writeValueAsString(parsed);
		} catch (JsonProcessingException e) {
			return json.replaceAll("\\s+", " ").trim();
		}
	}

	/**
	 * Example: the first line "--abc" sets the boundary to abc, and the body is split on "--abc".
	 * The closing "--abc--" leaves a "--" piece, which is skipped. A part whose first line is not
	 * Content-Disposition is dropped, and no boundary line yields an empty list.
	 */
	private static List<MultipartField> parseMultipartFormData(String body) {
		List<MultipartField> fields = new ArrayList<>();
		String boundary = null;

		// Boundary is taken from the first line starting with "--"
		String[] lines = body.split(NEWLINE_PATTERN);
		for (String line : lines) {
			if (line.startsWith(BOUNDARY_PREFIX)) {
				// Drops the leading "--" of BOUNDARY_PREFIX.
				boundary = line.substring(2);
				break;
			}
		}

		if (boundary == null) {
			return fields;
		}

		// Use boundary as split pattern, accounting for regex escaping
		String boundaryPattern = BOUNDARY_PREFIX + Pattern.quote(boundary);
		String[] parts = body.split(boundaryPattern);

		for (String part : parts) {
			part = part.trim();
			if (part.isEmpty() || part.equals(BOUNDARY_SUFFIX)) {
				continue;
			}

			String[] partLines = part.split(NEWLINE_PATTERN);
			String contentDisposition = partLines[0];
			if (contentDisposition.startsWith("Content-Disposition:")) {
				String name = extractFieldName(contentDisposition);
				boolean isFile = contentDisposition.contains("filename=");

				// Value starts after the headers (empty line), with either line ending; none is an empty value
				String[] headersAndValue = part.split(NEWLINE_PATTERN + NEWLINE_PATTERN, 2);
				String value = headersAndValue.length > 1 ? headersAndValue[1].trim() : "";
				fields.add(new MultipartField(name, value, isFile));
			}
		}

		return fields;
	}

	/**
	 * Returns the text between name=" and the next quote, so form-data; name="user" gives user. It
	 * returns null when either is missing, which safe() turns into "".
	 */
	private static String extractFieldName(String contentDisposition) {
		int nameIndex = contentDisposition.indexOf("name=\"");
		if (nameIndex == -1) return null;

		// 6 is the length of name=".
		int start = nameIndex + 6;
		int end = contentDisposition.indexOf("\"", start);
		if (end == -1) return null;

		return contentDisposition.substring(start, end);
	}
}
