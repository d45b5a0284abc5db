// Stand-in for Play services' OptionalModuleApi (its client needs the Play services app): an API
// whose module is installed on demand.
package com.google.android.gms.common.api

interface OptionalModuleApi
