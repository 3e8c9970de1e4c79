/*
 * Provides top-level accessor functions, each returning a value held in a member of an I8 object,
 * typed as E8.a_2. Most are extensions on a companion object or on another receiver, so they are
 * called as String.A() or Int.x(). The receiver itself is never read. The JvmName annotation sets
 * the name of the Java class that holds these functions.
 */
@file:JvmName("a_2")

package F8

import I8.C_2
import I8.N_2
import I8.O_2
import I8.P_2
import I8.Q_2
import I8.S_2
import I8.T_2
import I8.U_2
import I8.V_2
import I8.W_2
import I8.X_2
import I8.Y_2
import I8.Z_2
import I8.d_2
import I8.e_2
import I8.f_2
import I8.g_2
import I8.i_2
import I8.j_2
import I8.l_2
import I8.m_2
import I8.n_2
import I8.q_2
import I8.r_2
import I8.v_2
import I8.w_2
import I8.y_2
import I8.z_2

import b8.s_2
import b8.u_2
import b8.x_2

import kotlin.Unit

/**
 * The result keeps its String type argument, unlike the star-projected results that follow.
 */
public fun String.Companion.A(): E8.a_2<String> = P_2.a

public fun kotlin.time.a_2.a_3.B(): E8.a_2<*> = n_2.a

public fun a(): E8.a_2<*> = d_2.c
public fun b(): E8.a_2<*> = f_2.c
public fun c(): E8.a_2<*> = i_2.c
public fun d(): E8.a_2<*> = l_2.c

public fun e(): E8.a_2<*> = q_2.c
public fun f(): E8.a_2<*> = v_2.c
public fun g(): E8.a_2<*> = y_2.c
public fun h(): E8.a_2<*> = C_2.a
public fun i(): E8.a_2<*> = N_2.c
public fun j(): E8.a_2<*> = Q_2.c
public fun k(): E8.a_2<*> = T_2.c
public fun l(): E8.a_2<*> = V_2.c
public fun m(): E8.a_2<*> = X_2.c

/**
 * These extend nested a_2 types from b8; the receiver only fixes how the call is written.
 */
public fun b8.q_2.a_2.n(): E8.a_2<*> = S_2.a
public fun s_2.a_2.o(): E8.a_2<*> = U_2.a
public fun u_2.a_2.p(): E8.a_2<*> = W_2.a
public fun x_2.a_2.q(): E8.a_2<*> = Y_2.a

/*
 * Unit and primitive serializers
 */
public fun Unit.r(): E8.a_2<Unit> = Z_2.b
/**
 * Unlike Unit.r, which extends the Unit object itself, these extend each type's companion.
 */
public fun Boolean.Companion.s(): E8.a_2<Boolean> = e_2.a
public fun Byte.Companion.t(): E8.a_2<Byte> = g_2.a
public fun Short.Companion.z(): E8.a_2<Short> = O_2.a
public fun Int.Companion.x(): E8.a_2<Int> = w_2.a
public fun Long.Companion.y(): E8.a_2<Long> = z_2.a
public fun Float.Companion.w(): E8.a_2<Float> = r_2.a
public fun Double.Companion.v(): E8.a_2<Double> = m_2.a
public fun Char.Companion.u(): E8.a_2<Char> = j_2.a
