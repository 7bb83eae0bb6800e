package response;

/**
 * A fetched page that is not a verify answer.
 */
public class HttpResponse {
}
