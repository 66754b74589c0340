package platform

import (
	"bytes"
	"encoding/binary"
	"encoding/json"
	"math"
	"math/rand"
	"os"
	"path/filepath"
	"testing"
)

const testRate = 44100

type recorder struct{ got []string }

func (r *recorder) NewMeasurement(s string)       { r.got = append(r.got, s) }
func (r *recorder) NewCalibrationSample(s string) { r.got = append(r.got, s) }
func (r *recorder) FinishedCalibration(s string)  { r.got = append(r.got, s) }

func (r *recorder) last(t *testing.T, v interface{}) {
	t.Helper()
	if len(r.got) == 0 {
		t.Fatal("no result")
	}
	if err := json.Unmarshal([]byte(r.got[len(r.got)-1]), v); err != nil {
		t.Fatal(err)
	}
}

// ticks makes secs seconds of noise with the beats of a watch at bph that gains spd s/day,
// with beat error be ms and three pulses over span ms each beat, recorded by a sample clock
// that gains clock s/day.
func ticks(bph, spd, be, span, clock, secs float64) []float32 {
	x := make([]float32, int(secs*testRate))
	rnd := rand.New(rand.NewSource(1))
	for i := range x {
		x[i] = float32(rnd.NormFloat64() * 0.002)
	}
	p := 3600 / bph / (1 + spd/86400)
	for n := 0; ; n++ {
		t := 0.05 + float64(n)*p + be/1000*float64(n%2)
		for _, off := range []float64{0, span / 2000, span / 1000} {
			start := int((t + off) * (1 + clock/86400) * testRate)
			if start+50 > len(x) {
				return x
			}
			for j := 0; j < 50; j++ {
				x[start+j] += float32(0.5 * math.Exp(-float64(j)/10) * math.Sin(2*math.Pi*3000*float64(j)/testRate))
			}
		}
	}
}

func encode(x []float32, order binary.ByteOrder) []byte {
	b := make([]byte, 4*len(x))
	for i, v := range x {
		order.PutUint32(b[4*i:], math.Float32bits(v))
	}
	return b
}

// feed hands the samples over in quarter seconds, as the capture does.
func feed(x []float32, order binary.ByteOrder) {
	for len(x) > 0 {
		n := len(x)
		if n > testRate/4 {
			n = testRate / 4
		}
		if order == binary.BigEndian {
			AddSamplesBEFloat32(encode(x[:n], order))
		} else {
			AddSamplesLEFloat32(encode(x[:n], order))
		}
		x = x[n:]
	}
}

func near(t *testing.T, name string, got, want, tol float64) {
	t.Helper()
	if math.Abs(got-want) > tol {
		t.Errorf("%s = %v, want %v ± %v", name, got, want, tol)
	}
}

// A lift angle of 52° and an amplitude of 270° at 28800 bph spread a beat's pulses over
// 0.25 s / π · asin(52 / 540).
var span270 = 250 / math.Pi * math.Asin(52.0/540)

func TestMeasuresWatchInEachByteOrder(t *testing.T) {
	for _, order := range []binary.ByteOrder{binary.LittleEndian, binary.BigEndian} {
		ClearBuffer()
		SetLA(52)
		r := &recorder{}
		MeasureStart2(r, t.TempDir(), testRate, false, false)
		feed(ticks(28800, 12, 0.8, span270, 0, 12), order)
		var m Measurement
		r.last(t, &m)
		if len(r.got) != 12 || m.Err != "" || m.GuessBph != 28800 || !m.OnLock {
			t.Fatalf("%v: %d results, last %+v", order, len(r.got), m)
		}
		near(t, "Spd", m.Spd, 12, 1.5)
		near(t, "Bph", m.Bph, 28800*(1+12.0/86400), 0.1)
		near(t, "BeatError", m.BeatError, 0.8, 0.1)
		near(t, "Amplitude", m.Amplitude, 270, 10)
		near(t, "Mean", m.Mean, 125, 0.1)

		ClearLA()
		feed(ticks(28800, 12, 0.8, span270, 0, 1), order)
		r.last(t, &m)
		MeasureStop()
		if m.Amplitude != 0 {
			t.Errorf("Amplitude after ClearLA = %v", m.Amplitude)
		}
	}
}

func TestNoBeatsInSilenceOrNoise(t *testing.T) {
	noise := make([]float32, 3*testRate)
	for i := range noise {
		noise[i] = float32(rand.NormFloat64() * 0.01)
	}
	for name, x := range map[string][]float32{"silence": make([]float32, 3*testRate), "noise": noise} {
		ClearBuffer()
		r := &recorder{}
		MeasureStart2(r, t.TempDir(), testRate, false, false)
		feed(x, binary.LittleEndian)
		MeasureStop()
		var m Measurement
		r.last(t, &m)
		if m.Err == "" || m.Bph != 0 || m.GuessBph != 0 {
			t.Errorf("%s: %+v", name, m)
		}
	}
}

func TestCalibrationCorrectsLaterMeasurements(t *testing.T) {
	defer func() { calib = 0 }()
	ClearBuffer()
	r := &recorder{}
	CalibrateStart(r, 3600, testRate)
	feed(ticks(3600, 0, 0, 0, 20, 12), binary.LittleEndian)
	var s CalibrationSample
	r.last(t, &s)
	if s.Err != "" || s.Count < 8 {
		t.Fatalf("sample %+v", s)
	}
	near(t, "Period", s.Period, 1000*(1+20.0/86400), 0.01)
	CalibrateStop()
	var c Calibration
	r.last(t, &c)
	near(t, "Calib", c.Calib, 20, 2)

	ClearBuffer()
	MeasureStart2(r, t.TempDir(), testRate, false, false)
	feed(ticks(28800, 12, 0, span270, 20, 12), binary.LittleEndian)
	MeasureStop()
	var m Measurement
	r.last(t, &m)
	near(t, "corrected Spd", m.Spd, 12, 2)
}

func TestWriteSamplesWritesWhatWasFed(t *testing.T) {
	dir := t.TempDir()
	x := ticks(28800, 0, 0, 5, 0, 1)
	MeasureStart3(&recorder{}, dir, testRate, false, true, "watch.raw")
	feed(x, binary.BigEndian)
	MeasureStop()
	got, err := os.ReadFile(filepath.Join(dir, "watch.raw"))
	if err != nil || !bytes.Equal(got, encode(x, binary.LittleEndian)) {
		t.Errorf("file holds %d bytes, want the %d samples fed (%v)", len(got), len(x), err)
	}
}

func TestClearBufferDropsKeptAudio(t *testing.T) {
	for _, clear := range []bool{false, true} {
		ClearBuffer()
		feed(ticks(28800, 0, 0, 5, 0, 3), binary.LittleEndian)
		if clear {
			ClearBuffer()
		}
		r := &recorder{}
		MeasureStart2(r, t.TempDir(), testRate, false, false)
		feed(make([]float32, testRate), binary.LittleEndian)
		MeasureStop()
		var m Measurement
		r.last(t, &m)
		if (m.Err != "") != clear {
			t.Errorf("cleared %v: %+v", clear, m)
		}
	}
}
