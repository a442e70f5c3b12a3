/*
 * Chained setters for the request's fields. Each returns the builder so calls can be strung
 * together, and build() then produces the Request.
 */
package ebs.verification.intent;

/**
 * Редактор запроса в Госуслуги.
 */
public interface RequestBuilder {

	RequestBuilder infoSystem(String infoSystem);

	RequestBuilder adapterUri(String adapterUri);

	RequestBuilder sid(String sid);

	RequestBuilder dboKoUri(String dboKoUri);

	RequestBuilder dboKoPublicUri(String dboKoPublicUri);

	RequestBuilder title(String title);

	Request build();
}
