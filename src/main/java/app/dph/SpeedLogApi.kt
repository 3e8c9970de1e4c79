package app.dph

import app.net2.Result
import app.state.GlobalState
import org.json.JSONArray
import org.json.JSONObject
import route.RouteRecord

/**
 * Uploads the points of RouteRecord for a work: a ccapp cgi PUT like ArriveStatusFetcher's
 * (mid, work_id), each point as {x, y, dist, time}.
 */
class SpeedLogApi {
    suspend fun uploadSpeedLog(workId: String, record: RouteRecord): Result<Unit> {
        val r = putCcapp("widSpeedLog") {
            val points = JSONArray()
            for (p in record.getPoints()) {
                points.put(
                    JSONObject()
                        .put("x", p.position.longitude)
                        .put("y", p.position.latitude)
                        .put("dist", p.distance)
                        .put("time", p.time)
                )
            }
            JSONObject().put("mid", GlobalState.driverMid).put("work_id", workId).put("points", points)
        }
        return when (r) {
            is Result.Success -> Result.Success(Unit)
            is Result.Failure -> r
        }
    }
}
