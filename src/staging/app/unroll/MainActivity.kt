package app.unroll

// Staging only: lets the services that open MainActivity compile until ui/ compiles.
class MainActivity : androidx.activity.ComponentActivity()
