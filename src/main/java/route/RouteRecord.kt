package route

/**
 * The positions recorded during the current trip, for the speed log upload. Adding a point for
 * another work id starts a new record.
 */
object RouteRecord {
    @JvmStatic
    var workId: String = ""
        private set
    private val points = ArrayList<RoutePoint>()

    @JvmStatic
    @Synchronized
    fun add(workId: String, point: RoutePoint) {
        if (workId != this.workId) {
            points.clear()
            this.workId = workId
        }
        points.add(point)
    }

    /** A record runs from its first point (the trip's start) until clear(). */
    @JvmStatic
    fun isRecording(): Boolean = workId.isNotEmpty()

    @JvmStatic
    @Synchronized
    fun clear() {
        points.clear()
        workId = ""
    }

    @JvmStatic
    @Synchronized
    fun getPoints(): List<RoutePoint> = ArrayList(points)
}
