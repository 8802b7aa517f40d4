/*
 * Stand-in for Firebase's FirebaseOptions (the real library is an AAR whose token comes from Google
 * Play services and Google's push servers, which can't run here): holds the four values the app sets.
 */
package com.google.firebase;

public final class FirebaseOptions {
  private final String applicationId, apiKey, projectId, gcmSenderId;

  private FirebaseOptions(Builder b) {
    applicationId = b.applicationId;
    apiKey = b.apiKey;
    projectId = b.projectId;
    gcmSenderId = b.gcmSenderId;
  }

  public String getGcmSenderId() { return gcmSenderId; }

  public static final class Builder {
    private String applicationId, apiKey, projectId, gcmSenderId;

    public Builder setApplicationId(String value) { applicationId = value; return this; }
    public Builder setApiKey(String value) { apiKey = value; return this; }
    public Builder setProjectId(String value) { projectId = value; return this; }
    public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

    public FirebaseOptions build() {
      if (applicationId == null || applicationId.isEmpty()) {
        throw new IllegalStateException("ApplicationId must be set.");
      }
      return new FirebaseOptions(this);
    }
  }
}
