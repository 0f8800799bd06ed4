package io.lanvira.sdk

// App ids that are served by the staging environment
internal val stagingAppIds = listOf(
    "your-staging-app-id-1",
    "your-staging-app-id-2"
)
