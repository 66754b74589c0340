// Package platform is the app's audio-analysis core. It keeps the last seconds of the captured
// audio, finds the beats of a ticking watch in them and measures its rate, beat error and
// amplitude, and calibrates the recorder's sample clock against a reference of known rate.
// Analysis runs inside AddSamples*, so results reach the delegates on the capturing thread.
package platform

import (
	"encoding/binary"
	"encoding/json"
	"fmt"
	"math"
	"os"
	"path/filepath"
	"sort"
	"sync"
	"time"
)

// keepSeconds of audio are kept and analysed.
const keepSeconds = 10

// standardBph are the rates that watches are made to beat at.
var standardBph = []int64{12000, 14400, 18000, 19800, 21600, 25200, 28800, 36000, 43200}

type SampleStats struct {
	RMS float64
	Max float64
}

type Measurement struct {
	Bph       float64
	GuessBph  int64
	Spd       float64
	BeatError float64
	Amplitude float64
	Mean      float64
	Stdev     float64
	Phase     float64
	ElapsedMS float64
	Err       string
	OnLock    bool
	Lock      float64
	RMS       float64
	Info      string
}

type CalibrationSample struct {
	Period      float64
	PeriodStdev float64
	Phase       float64
	ElapsedMS   float64
	Count       int64
	Err         string
}

type Calibration struct {
	Calib      float64
	CalibStdev float64
}

type MeasurementDelegate interface {
	NewMeasurement(json string)
}

type CalibrationDelegate interface {
	FinishedCalibration(json string)
	NewCalibrationSample(json string)
}

type measuring struct {
	d          MeasurementDelegate
	start, due int64
	lockRate   bool
	guess      int64
	out        *os.File
	info       string
}

type calibrating struct {
	d          CalibrationDelegate
	start, due int64
	period     float64   // expected seconds per tick
	spd        []float64 // the sample clock's error in s/day, by each sample
}

var (
	mu    sync.Mutex
	rate  = 44100.0
	buf   []float32
	total int64   // samples received
	la    float64 // lift angle in degrees, 0 when not set
	calib float64 // the last finished calibration's error of the sample clock, s/day
	meas  *measuring
	cal   *calibrating
)

func AddSamplesLEFloat32(b []byte) *SampleStats { return addSamples(b, binary.LittleEndian) }

func AddSamplesBEFloat32(b []byte) *SampleStats { return addSamples(b, binary.BigEndian) }

func addSamples(b []byte, order binary.ByteOrder) *SampleStats {
	x := make([]float32, len(b)/4)
	st := &SampleStats{}
	for i := range x {
		x[i] = math.Float32frombits(order.Uint32(b[4*i:]))
		st.Max = math.Max(st.Max, math.Abs(float64(x[i])))
	}
	st.RMS = rms(x)
	var send []func()
	mu.Lock()
	buf = append(buf, x...)
	if keep := int(keepSeconds * rate); len(buf) > keep {
		buf = buf[:copy(buf, buf[len(buf)-keep:])]
	}
	total += int64(len(x))
	if m := meas; m != nil {
		if m.out != nil {
			w := make([]byte, 4*len(x))
			for i, v := range x {
				binary.LittleEndian.PutUint32(w[4*i:], math.Float32bits(v))
			}
			m.out.Write(w)
		}
		if total >= m.due {
			m.due += int64(rate)
			js := m.measure()
			send = append(send, func() { m.d.NewMeasurement(js) })
		}
	}
	if c := cal; c != nil && total >= c.due {
		c.due += int64(rate)
		js := c.sample()
		send = append(send, func() { c.d.NewCalibrationSample(js) })
	}
	mu.Unlock()
	for _, f := range send {
		f()
	}
	return st
}

// ClearBuffer drops the kept audio.
func ClearBuffer() {
	mu.Lock()
	buf = nil
	mu.Unlock()
}

// SetLA sets the watch's lift angle in degrees, from which the amplitude is found.
func SetLA(v float64) {
	mu.Lock()
	la = v
	mu.Unlock()
}

// ClearLA stops amplitude from being reported.
func ClearLA() { SetLA(0) }

// MeasureStart2 starts measuring, writing the samples into dir when writeSamples.
func MeasureStart2(d MeasurementDelegate, dir string, sampleRate int64, lockRate, writeSamples bool) {
	MeasureStart3(d, dir, sampleRate, lockRate, writeSamples, time.Now().Format("samples-20060102-150405.raw"))
}

// MeasureStart3 starts measuring, writing the samples into dir under fileName when writeSamples.
func MeasureStart3(d MeasurementDelegate, dir string, sampleRate int64, lockRate, writeSamples bool, fileName string) {
	MeasureStop()
	m := &measuring{d: d, lockRate: lockRate}
	if writeSamples {
		var err error
		if m.out, err = os.Create(filepath.Join(dir, fileName)); err != nil {
			m.info = err.Error()
		}
	}
	mu.Lock()
	rate = float64(sampleRate)
	m.start, m.due = total, total+int64(rate)
	meas = m
	mu.Unlock()
}

// MeasureStop ends measuring and closes the samples' file.
func MeasureStop() {
	mu.Lock()
	if meas != nil && meas.out != nil {
		meas.out.Close()
	}
	meas = nil
	mu.Unlock()
}

// CalibrateStart starts measuring a reference that ticks guessSPHour times an hour.
func CalibrateStart(d CalibrationDelegate, guessSPHour, sampleRate int64) {
	mu.Lock()
	rate = float64(sampleRate)
	cal = &calibrating{d: d, start: total, due: total + int64(rate), period: 3600 / float64(guessSPHour)}
	mu.Unlock()
}

// CalibrateStop ends calibrating; its result corrects later measurements.
func CalibrateStop() {
	mu.Lock()
	c := cal
	cal = nil
	var res Calibration
	if c != nil && len(c.spd) > 0 {
		res.Calib, res.CalibStdev = meanStdev(c.spd)
		calib = res.Calib
	}
	mu.Unlock()
	if c != nil {
		c.d.FinishedCalibration(toJSON(res))
	}
}

// measure analyses the kept audio; mu is held.
func (m *measuring) measure() string {
	r := Measurement{ElapsedMS: float64(total-m.start) / rate * 1000, RMS: rms(buf), Info: m.info}
	beats, err := findBeats(buf)
	guess := m.guess
	if err == "" && (guess == 0 || !m.lockRate) {
		guess = nearestBph(beats)
	}
	var f fit
	if err == "" {
		f, err = fitBeats(beats, 3600/float64(guess))
	}
	if r.Err = err; err != "" {
		return toJSON(r)
	}
	m.guess = guess
	ratio := 3600 / float64(guess) / f.p
	r.Bph = 3600 / f.p
	r.GuessBph = guess
	r.Spd = (ratio*(1+calib/86400) - 1) * 86400
	r.BeatError = 2 * math.Abs(f.c) * 1000
	if t := f.pulseSpan(); la > 0 && t > 0 {
		r.Amplitude = la / (2 * math.Sin(math.Pi*t/(7200/float64(guess))))
	}
	r.Mean, r.Stdev = f.intervals()
	r.Phase = f.phase()
	r.Lock = f.lock()
	r.OnLock = r.Lock >= 0.8
	if r.Info == "" {
		r.Info = fmt.Sprintf("%d beats", len(f.beats))
	}
	return toJSON(r)
}

// sample analyses the kept audio for the reference's ticks; mu is held.
func (c *calibrating) sample() string {
	s := CalibrationSample{ElapsedMS: float64(total-c.start) / rate * 1000}
	beats, err := findBeats(buf)
	var f fit
	if err == "" {
		f, err = fitBeats(beats, c.period)
	}
	if s.Err = err; err != "" {
		return toJSON(s)
	}
	s.Period = f.p * 1000
	_, s.PeriodStdev = f.intervals()
	s.Phase = f.phase()
	s.Count = int64(len(f.beats))
	c.spd = append(c.spd, (f.p/c.period-1)*86400)
	return toJSON(s)
}

// beat is one tick: the onsets of its first and last pulses, in seconds from the audio's start.
type beat struct{ first, last float64 }

// findBeats finds the pulses, where the level rises through a threshold well above the noise
// floor, and groups those less than 30 ms apart into beats. Beats cut by the audio's ends are
// left out.
func findBeats(x []float32) ([]beat, string) {
	const block = 8
	env := make([]float64, len(x)/block)
	for i := range env {
		for _, v := range x[i*block : (i+1)*block] {
			env[i] = math.Max(env[i], math.Abs(float64(v)))
		}
	}
	sorted := append([]float64(nil), env...)
	sort.Float64s(sorted)
	if len(sorted) == 0 || sorted[len(sorted)-1] < 1e-4 {
		return nil, "no signal"
	}
	floor, peak := sorted[len(sorted)/2], sorted[len(sorted)-1]
	if peak < 8*floor {
		return nil, "no beats found"
	}
	thr := floor + 0.3*(peak-floor)
	dt, end := block/rate, float64(len(env))*block/rate
	var beats []beat
	above := -1.0
	for i, e := range env {
		if e < thr {
			continue
		}
		t := float64(i) * dt
		if above < 0 || t-above > 1e-3 {
			if n := len(beats); n > 0 && t-beats[n-1].last < 0.03 {
				beats[n-1].last = t
			} else {
				beats = append(beats, beat{t, t})
			}
		}
		above = t
	}
	var whole []beat
	for _, b := range beats {
		if b.first >= 0.03 && b.last <= end-0.03 {
			whole = append(whole, b)
		}
	}
	if len(whole) < 4 {
		return nil, "no beats found"
	}
	return whole, ""
}

// nearestBph is the standard rate nearest to the beats' median period, taken over pairs of
// beats so that the beat error cancels.
func nearestBph(beats []beat) int64 {
	var periods []float64
	for i := 2; i < len(beats); i++ {
		periods = append(periods, (beats[i].first-beats[i-2].first)/2)
	}
	sort.Float64s(periods)
	bph := 3600 / periods[len(periods)/2]
	best := standardBph[0]
	for _, s := range standardBph {
		if math.Abs(math.Log(bph/float64(s))) < math.Abs(math.Log(bph/float64(best))) {
			best = s
		}
	}
	return best
}

// fit is t = a + n p + c (-1)^n fitted to the beats' onsets, n being each beat's count of
// periods from the first.
type fit struct {
	beats   []beat
	n       []int
	a, p, c float64
}

// fitBeats fits the beats at the expected period, then fits again without those more than 2 ms
// off the first fit.
func fitBeats(beats []beat, expect float64) (fit, string) {
	f := fit{beats: beats}
	for i := range beats {
		f.n = append(f.n, int(math.Round((beats[i].first-beats[0].first)/expect)))
	}
	for pass := 0; pass < 2; pass++ {
		var m [3][4]float64
		for i, b := range f.beats {
			row := [4]float64{1, float64(f.n[i]), sign(f.n[i]), b.first}
			for j := 0; j < 3; j++ {
				for k := 0; k < 4; k++ {
					m[j][k] += row[j] * row[k]
				}
			}
		}
		r := solve(m)
		if f.a, f.p, f.c = r[0], r[1], r[2]; math.IsNaN(f.p) || math.IsInf(f.p, 0) || f.p <= 0 {
			return f, "no steady beat"
		}
		if pass == 0 {
			kept := fit{a: f.a, p: f.p, c: f.c}
			for i, b := range f.beats {
				if math.Abs(b.first-f.at(f.n[i])) <= 2e-3 {
					kept.beats, kept.n = append(kept.beats, b), append(kept.n, f.n[i])
				}
			}
			if len(kept.beats) < 4 {
				return f, "no steady beat"
			}
			f = kept
		}
	}
	return f, ""
}

func sign(n int) float64 { return float64(1 - 2*(n&1)) }

func (f fit) at(n int) float64 { return f.a + float64(n)*f.p + f.c*sign(n) }

// solve solves the 3x3 system whose augmented matrix is m.
func solve(m [3][4]float64) (r [3]float64) {
	for i := 0; i < 3; i++ {
		for j := i + 1; j < 3; j++ {
			q := m[j][i] / m[i][i]
			for k := i; k < 4; k++ {
				m[j][k] -= q * m[i][k]
			}
		}
	}
	for i := 2; i >= 0; i-- {
		r[i] = m[i][3]
		for k := i + 1; k < 3; k++ {
			r[i] -= m[i][k] * r[k]
		}
		r[i] /= m[i][i]
	}
	return r
}

// intervals gives the mean and stdev in ms of the intervals between consecutive beats.
func (f fit) intervals() (mean, stdev float64) {
	var d []float64
	for i := 1; i < len(f.beats); i++ {
		if f.n[i]-f.n[i-1] == 1 {
			d = append(d, (f.beats[i].first-f.beats[i-1].first)*1000)
		}
	}
	return meanStdev(d)
}

// pulseSpan is the mean time from a beat's first pulse to its last.
func (f fit) pulseSpan() float64 {
	var t float64
	for _, b := range f.beats {
		t += b.last - b.first
	}
	return t / float64(len(f.beats))
}

// phase is the beat train's offset in ms against the sample clock since the start.
func (f fit) phase() float64 {
	return math.Mod(float64(total-int64(len(buf)))/rate+f.a, f.p) * 1000
}

// lock is the share of the beats due in the fitted span that were found on the fit.
func (f fit) lock() float64 {
	return float64(len(f.beats)) / float64(f.n[len(f.n)-1]-f.n[0]+1)
}

func meanStdev(v []float64) (mean, stdev float64) {
	if len(v) == 0 {
		return 0, 0
	}
	for _, x := range v {
		mean += x
	}
	mean /= float64(len(v))
	for _, x := range v {
		stdev += (x - mean) * (x - mean)
	}
	return mean, math.Sqrt(stdev / float64(len(v)))
}

func rms(x []float32) float64 {
	var s float64
	for _, v := range x {
		s += float64(v) * float64(v)
	}
	return math.Sqrt(s / math.Max(1, float64(len(x))))
}

func toJSON(v interface{}) string {
	b, _ := json.Marshal(v)
	return string(b)
}
