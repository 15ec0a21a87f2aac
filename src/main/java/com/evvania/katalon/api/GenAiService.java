/*
 * Calls the GenAI server's test-case-generation API to create a task from an OpenAPI file and one
 * selected endpoint, poll its status, read its result a page at a time, and delete it. Each
 * request is built on a URI from the GenAiProvider, gets auth, common and test-case-generation
 * headers, and runs through executeRequest, whose JSON response JsonUtil maps to a model class.
 * The access token comes from the authentication service held by ApiServiceManager, and the
 * provider's base URL is the one that ApiServiceManager.fetch sets.
 */
package com.evvania.katalon.api;

import com.evvania.katalon.api.exception.TokenExpiredException;
import com.evvania.katalon.api.model.AuthenticationToken;
import com.evvania.katalon.api.model.ai.GeneratedArtifactConfig;
import com.evvania.katalon.api.model.ai.OpenApiPayload;
import com.evvania.katalon.api.model.ai.TestCaseGenerationRequest;
import com.evvania.katalon.api.model.ai.TestCaseGenerationResponse;
import com.evvania.katalon.api.model.ai.TestCaseGenerationResult;
import com.evvania.katalon.api.model.ai.TestCaseGenerationStatus;
import com.evvania.katalon.api.provider.GenAiProvider;
import com.evvania.katalon.core.exception.HttpClientException;
import com.evvania.katalon.core.exception.InternalServerException;
import com.evvania.katalon.core.exception.InvalidTokenException;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.entity.repository.WebServiceRequestEntity;
import com.evvania.katalon.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class GenAiService extends PlatformService {

	/**
	 * Every method below casts the inherited provider field to GenAiProvider, which relies on this
	 * assignment.
	 */
	public GenAiService() {
		this.provider = new GenAiProvider();
	}

	@Override
	public AuthenticationToken getToken() throws TokenExpiredException {
		return ApiServiceManager.getInstance().getAuthenticationService().getToken();
	}

	/**
	 * Sends the whole file, read as UTF-8, inline in the JSON body together with a one-entry
	 * endpoint map, and returns the generation task id parsed from the response. For example, an
	 * entity with method "GET" and path "/pets" yields the map {"get": "/pets"}.
	 */
	public String createTestCaseGenerationTask(final File openApiFile, final WebServiceRequestEntity entity)
			throws Exception {
		String openApiContent = FileUtils.readFileToString(openApiFile, Charset.forName("UTF-8"));

		URIBuilder uriBuilder = new URIBuilder(((GenAiProvider) provider).getCreateTestCaseGenerationTaskApiUri());
		HttpPost httpPost = new HttpPost(uriBuilder.build());
		applyAuthHeaders(httpPost, getToken().getAccessToken());
		applyCommonHeaders(httpPost, ((GenAiProvider) provider).getBaseUrl(), true);
		applyTestCaseGenerationHeaders(httpPost);
		// The execution id is the hex SHA-256 of the file content, so the same content gives the
		// same id on every call.
		httpPost.setHeader("x-generation-execution-id", hashSha256(openApiContent));

		TestCaseGenerationRequest testCaseGenerationRequest = new TestCaseGenerationRequest();
		OpenApiPayload openApiPayload = new OpenApiPayload();
		openApiPayload.setInlineContent(openApiContent);

		GeneratedArtifactConfig generatedArtifactConfig = new GeneratedArtifactConfig();
		HashMap<String, String> endpoint = new HashMap<>();

		endpoint.put(entity.getRestRequestMethod().toLowerCase(), entity.getPath());
		System.out.println(entity.getRestRequestMethod().toLowerCase() + ": " + entity.getPath());
		generatedArtifactConfig.setSelectedApiEndpoint(endpoint);

		testCaseGenerationRequest.setOpenApiPayload(openApiPayload);
		testCaseGenerationRequest.setGeneratedArtifactConfig(generatedArtifactConfig);

		String requestBody = JsonUtil.toJson(testCaseGenerationRequest);
		StringEntity requestEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
		httpPost.setEntity(requestEntity);

		String responseString = executeRequest(httpPost);
		TestCaseGenerationResponse testCaseGenerationResponse = (TestCaseGenerationResponse) JsonUtil
				.fromJson(responseString, TestCaseGenerationResponse.class);
		return testCaseGenerationResponse.getGenerationTaskId();
	}

	/**
	 * The response body is discarded; errors from executeRequest still reach the caller.
	 */
	public void deleteTestCaseGenerationTask(final String taskId) throws Exception {
		URIBuilder uriBuilder = new URIBuilder(
				((GenAiProvider) provider).getDeleteTestCaseGenerationTaskApiUri(taskId));
		HttpDelete httpDelete = new HttpDelete(uriBuilder.build());
		applyAuthHeaders(httpDelete, getToken().getAccessToken());
		applyCommonHeaders(httpDelete, ((GenAiProvider) provider).getBaseUrl(), true);
		applyTestCaseGenerationHeaders(httpDelete);

		executeRequest(httpDelete);
	}

	/**
	 * Returns the parsed status as is; the caller decides whether and when to poll again.
	 */
	public TestCaseGenerationStatus getTestCaseGenerationTaskStatus(final String taskId) throws Exception {
		URIBuilder uriBuilder = new URIBuilder(
				((GenAiProvider) provider).getGetTestCaseGenerationTaskStatusApiUri(taskId));
		HttpGet httpGet = new HttpGet(uriBuilder.build());
		applyAuthHeaders(httpGet, getToken().getAccessToken());
		applyCommonHeaders(httpGet, ((GenAiProvider) provider).getBaseUrl(), true);
		applyTestCaseGenerationHeaders(httpGet);

		String responseString = executeRequest(httpGet);
		TestCaseGenerationStatus testCaseGenerationStatus = (TestCaseGenerationStatus) JsonUtil
				.fromJson(responseString, TestCaseGenerationStatus.class);
		return testCaseGenerationStatus;
	}

	/**
	 * Reads one page of generated test cases. For example, offset 10 and numberOfGeneratedTestCase
	 * 5 add the query "offset=10&limit=5"; setParameter replaces any existing parameter of the
	 * same name rather than adding a second one.
	 */
	public TestCaseGenerationResult getTestCaseGenerationTaskResult(final String taskId, final int offset,
			final int numberOfGeneratedTestCase) throws URISyntaxException, TokenExpiredException, ParseException,
			IOException, GeneralSecurityException, HttpClientException, InternalServerException {
		URIBuilder uriBuilder = new URIBuilder(
				((GenAiProvider) provider).getGetTestCaseGenerationTaskResultApiUri(taskId));
		uriBuilder.setParameter("offset", Integer.toString(offset));
		uriBuilder.setParameter("limit", Integer.toString(numberOfGeneratedTestCase));
		HttpGet httpGet = new HttpGet(uriBuilder.build());
		applyAuthHeaders(httpGet, getToken().getAccessToken());
		applyCommonHeaders(httpGet, ((GenAiProvider) provider).getBaseUrl(), true);
		applyTestCaseGenerationHeaders(httpGet);

		String responseString = executeRequest(httpGet);
		TestCaseGenerationResult testCaseGenerationResult = (TestCaseGenerationResult) JsonUtil
				.fromJson(responseString, TestCaseGenerationResult.class);

		return testCaseGenerationResult;
	}

	/**
	 * Marks the client app and module on every request in this class; setHeader replaces any
	 * earlier value of the same header.
	 */
	private void applyTestCaseGenerationHeaders(final HttpUriRequest request) {
		request.setHeader("X-Client-App-Version", "");
		request.setHeader("X-Client-App-Name", "katalon-studio");
		request.setHeader("X-Client-App-Module", "test-case-generation");
	}

	/**
	 * The digest is turned into a positive BigInteger and printed in base 16, so leading zero
	 * nibbles are dropped. A digest starting with byte 0x0a gives a string starting with "a", and
	 * the result can be shorter than 64 characters.
	 */
	private String hashSha256(final String content) {
		byte[] hash = null;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes());
		} catch (NoSuchAlgorithmException e) {
		}
		return new BigInteger(1, hash).toString(16);
	}

	/**
	 * An InvalidTokenException is logged and then rethrown to the caller. Any
	 * other HttpClientException still propagates to the caller.
	 */
	@Override
	protected String executeRequest(final HttpUriRequest httpRequest) throws HttpClientException {
		try {
			return super.executeRequest(httpRequest);
		} catch (InvalidTokenException e) {
			LogUtil.logError(e.getMessage());
			throw e;
		}
	}
}
